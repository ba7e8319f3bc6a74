package it.b77.pianomaster2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * The 88 keys of the piano, A0 (midi 21) to C8, drawn at the bottom of the screen. KeyNumber white
 * keys are visible; the keyboard offset (in white-key units from A0) is the first visible one.
 * Also holds the texture and quad helpers that SongArea and ParticleManager share.
 */
public class PianoKeyboard {
	static final int FIRST_KEY = 21;
	static final int KEY_COUNT = 88;
	static final int WHITE_KEY_COUNT = 52;
	/**
	 * Black keys are this fraction of a white key wide and of the keyboard high.
	 */
	static final float BLACK_WIDTH = 0.6f;
	static final float BLACK_HEIGHT = 0.6f;
	
	private static final String[] NAMES = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	// white keys before each note of the octave, counted from C
	private static final int[] WHITE_BEFORE = new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6};
	
	private static FloatBuffer sVertexBuffer;
	private static FloatBuffer sTexBuffer;

	private Context mContext;
	private PianoKey[] mKeys;
	private int mKeyNumber;
	private float mKeyboardOffset;
	private float mWhiteKeyWidth;
	private float mBlackKeyWidth;
	private float mHeight;
	
	private int mTexWhite;
	private int mTexWhitePressed;
	private int mTexBlack;
	private int mTexBlackPressed;
	private int mTexNames;
	
	public PianoKeyboard(Context ctx, float keyboardOffset){
		mContext = ctx;
		mKeyNumber = readKeyNumber(ctx);
		mKeyboardOffset = keyboardOffset;
		mKeys = new PianoKey[KEY_COUNT];
		for (int i=0; i<KEY_COUNT; i++){
			int midi = FIRST_KEY + i;
			mKeys[i] = new PianoKey(isBlack(midi) ? PianoKey.KEY_BLACK : PianoKey.KEY_WHITE, midi, NAMES[midi%12], keyXOffset(midi));
		}
	}
	
	/**
	 * Visible white keys, the KeyNumber preference (a string), clamped to the piano.
	 */
	static int readKeyNumber(Context ctx){
		int keyNumber;
		try {
			keyNumber = Integer.parseInt(ctx.getSharedPreferences(PianoMasterActivity.PREFS_NAME, Context.MODE_PRIVATE).getString(PianoMasterActivity.PREFS_PARAM_KEY_NUMBER, "7"));
		} catch (NumberFormatException e){
			keyNumber = 7;
		}
		if (keyNumber < 1){
			keyNumber = 7;
		}
		return Math.min(keyNumber, WHITE_KEY_COUNT);
	}
	
	static boolean isBlack(int midi){
		return NAMES[midi%12].length() > 1;
	}
	
	/**
	 * Left edge of a key in white-key units from A0: white keys sit on whole numbers, black keys
	 * straddle the edge between two white keys.
	 */
	static float keyXOffset(int midi){
		int white = (midi/12 - 1)*7 + WHITE_BEFORE[midi%12] - 5;
		if (isBlack(midi)){
			return white - BLACK_WIDTH/2;
		}
		return white;
	}
	
	/**
	 * Loads a drawable into a new GL texture and returns its id.
	 */
	static int loadTexture(GL10 gl, Context ctx, int resId){
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
		if (bitmap != null){
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}
		return ids[0];
	}
	
	/**
	 * Draws the texture part (u0,v0)-(u1,v1), v0 being the upper edge, on the rectangle of
	 * lower-left corner (x,y), in the current colour.
	 */
	static void drawQuad(GL10 gl, int texture, float x, float y, float w, float h, float u0, float v0, float u1, float v1){
		if (sVertexBuffer == null){
			sVertexBuffer = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			sVertexBuffer.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1}).position(0);
			sTexBuffer = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		sTexBuffer.put(u0).put(v1).put(u1).put(v1).put(u0).put(v0).put(u1).put(v0).position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, sVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sTexBuffer);
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		gl.glScalef(w, h, 1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	}
	
	public void initGl(GL10 gl){
		mTexWhite = loadTexture(gl, mContext, R.drawable.key_white);
		mTexWhitePressed = loadTexture(gl, mContext, R.drawable.key_white_pressed);
		mTexBlack = loadTexture(gl, mContext, R.drawable.key_black_256);
		mTexBlackPressed = loadTexture(gl, mContext, R.drawable.key_black_pressed_256);
		mTexNames = loadTexture(gl, mContext, R.drawable.note_names);
	}
	
	public void setKeyboardOffset(float keyboardOffset){
		mKeyboardOffset = keyboardOffset;
	}
	
	public void allKeysUp(){
		for (PianoKey key : mKeys){
			key.setPressed(false);
		}
	}
	
	public int getNoteFirstKey(){
		return FIRST_KEY;
	}
	
	/**
	 * Shows a key pressed without a finger on it (autoplay): no pointer releases it.
	 */
	public void keyDown(int key){
		if (key >= 0 && key < KEY_COUNT){
			mKeys[key].setPointerId(-1);
			mKeys[key].setPressed(true);
		}
	}
	
	public void draw(GL10 gl, boolean showNoteNames){
		gl.glColor4f(1, 1, 1, 1);
		for (PianoKey key : mKeys){
			if (key.getColor() == PianoKey.KEY_WHITE && isVisible(key, 1)){
				float x = (key.getxOffset() - mKeyboardOffset)*mWhiteKeyWidth;
				drawQuad(gl, key.isPressed() ? mTexWhitePressed : mTexWhite, x, 0, mWhiteKeyWidth, mHeight, 0, 0, 1, 1);
				if (showNoteNames){
					// the letter cells are C D E F G A B, 32 px each in a 256 px strip
					int cell = "CDEFGAB".indexOf(key.getName().charAt(0));
					float size = 0.6f*mWhiteKeyWidth;
					drawQuad(gl, mTexNames, x + 0.2f*mWhiteKeyWidth, 0.2f*mWhiteKeyWidth, size, size, cell/8f, 0, (cell + 1)/8f, 1);
				}
			}
		}
		for (PianoKey key : mKeys){
			if (key.getColor() == PianoKey.KEY_BLACK && isVisible(key, BLACK_WIDTH)){
				drawQuad(gl, key.isPressed() ? mTexBlackPressed : mTexBlack, (key.getxOffset() - mKeyboardOffset)*mWhiteKeyWidth, (1 - BLACK_HEIGHT)*mHeight, mBlackKeyWidth, BLACK_HEIGHT*mHeight, 0, 0, 1, 1);
			}
		}
	}
	
	private boolean isVisible(PianoKey key, float width){
		return key.getxOffset() + width > mKeyboardOffset && key.getxOffset() < mKeyboardOffset + mKeyNumber;
	}
	
	public void setKeyBoardSize(int width, float height){
		mWhiteKeyWidth = 1.0f*width/mKeyNumber;
		mBlackKeyWidth = BLACK_WIDTH*mWhiteKeyWidth;
		mHeight = height;
	}
	
	public PianoKey[] getPianoKeys(){
		return mKeys;
	}
	
	public float getWhiteKeyWidth(){
		return mWhiteKeyWidth;
	}
	
	public float getBlackKeyWidth(){
		return mBlackKeyWidth;
	}
	
	/**
	 * Presses the key under (x, y), y from the bottom of the screen, for that pointer. Black keys
	 * cover the white ones on their upper part. Returns the key index (midi - 21) or -1.
	 */
	public int pointerDown(int pointerId, float x, float y){
		if (y < 0 || y > mHeight || x < 0 || x >= mKeyNumber*mWhiteKeyWidth){
			return -1;
		}
		float pos = x/mWhiteKeyWidth + mKeyboardOffset;
		int found = -1;
		for (int i=0; i<KEY_COUNT && found < 0; i++){
			PianoKey key = mKeys[i];
			if (key.getColor() == PianoKey.KEY_BLACK && y >= (1 - BLACK_HEIGHT)*mHeight && pos >= key.getxOffset() && pos < key.getxOffset() + BLACK_WIDTH){
				found = i;
			}
		}
		for (int i=0; i<KEY_COUNT && found < 0; i++){
			PianoKey key = mKeys[i];
			if (key.getColor() == PianoKey.KEY_WHITE && pos >= key.getxOffset() && pos < key.getxOffset() + 1){
				found = i;
			}
		}
		if (found >= 0){
			// a finger holds one key: sliding onto another releases the first
			pointerUp(pointerId);
			mKeys[found].setPointerId(pointerId);
			mKeys[found].setPressed(true);
		}
		return found;
	}
	
	public void pointerUp(int pointerId){
		for (PianoKey key : mKeys){
			if (key.isPressed() && key.getPointerId() == pointerId){
				key.setPressed(false);
			}
		}
	}
}
