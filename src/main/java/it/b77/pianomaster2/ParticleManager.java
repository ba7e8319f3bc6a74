package it.b77.pianomaster2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game's effects: stars on hit notes, the x of wrong notes, the hit word, the combo count and
 * the song time bar. Touches add particles on the UI thread while the GL thread moves and draws
 * them, hence the synchronized methods.
 */
public class ParticleManager {
	private static final long STAR_LIFE = 700;
	private static final long WRONG_LIFE = 500;
	private static final long STRING_LIFE = 800;
	private static final long COMBO_LIFE = 1000;
	
	private static final int TEX_GOLD = 0;
	private static final int TEX_SILVER = 1;
	private static final int TEX_BRONZE = 2;
	private static final int TEX_WRONG = 3;
	
	/**
	 * A star or an x. Positions are screen pixels at the keyboard offset of its creation.
	 */
	private static class Particle {
		int texture;
		float x;
		float y;
		float vx;
		float vy;
		float size;
		float keyboardOffset;
		long life;
		long age;
	}

	private Context mContext;
	private Random mRandom = new Random();
	private List<Particle> mParticles = new ArrayList<Particle>();
	
	private int mWidth;
	private int mHeight;
	private float mKeyboardHeight;
	private float mWhiteKeyWidth;
	private float mKeyboardOffset;
	private float mSongTimePerc = -1;
	
	// hit word shown (-1 none) and its age
	private int mString = -1;
	private long mStringAge;
	private int mCombo;
	private long mComboAge = COMBO_LIFE;
	
	private int[] mTexParticles = new int[4];
	private int mTexStrings;
	private int mTexCombo;
	private int mTexTime;
	
	public ParticleManager(Context ctx){
		mContext = ctx;
	}
	
	public void initGl(GL10 gl, boolean waitKeyPress){
		mTexParticles[TEX_GOLD] = PianoKeyboard.loadTexture(gl, mContext, R.drawable.star_gold);
		mTexParticles[TEX_SILVER] = PianoKeyboard.loadTexture(gl, mContext, R.drawable.star_silver);
		mTexParticles[TEX_BRONZE] = PianoKeyboard.loadTexture(gl, mContext, R.drawable.star_bronze);
		mTexParticles[TEX_WRONG] = PianoKeyboard.loadTexture(gl, mContext, R.drawable.x);
		mTexStrings = PianoKeyboard.loadTexture(gl, mContext, waitKeyPress ? R.drawable.strings2 : R.drawable.strings);
		mTexCombo = PianoKeyboard.loadTexture(gl, mContext, R.drawable.combo);
		mTexTime = PianoKeyboard.loadTexture(gl, mContext, R.drawable.time);
	}
	
	public synchronized void moveParticles(long elapsed, float songTimePerc){
		mSongTimePerc = songTimePerc;
		mStringAge += elapsed;
		mComboAge += elapsed;
		Iterator<Particle> it = mParticles.iterator();
		while (it.hasNext()){
			Particle p = it.next();
			p.age += elapsed;
			if (p.age >= p.life){
				it.remove();
			} else {
				p.x += p.vx*elapsed;
				p.y += p.vy*elapsed;
			}
		}
	}
	
	public void setKeyboardOffset(float keyboardOffset){
		mKeyboardOffset = keyboardOffset;
	}
	
	/**
	 * Shows the hit word 0 miss, 1 good, 2 great, 3 perfect.
	 */
	public synchronized void setString(int string){
		mString = string;
		mStringAge = 0;
	}
	
	public synchronized void drawParticlesBottom(GL10 gl, boolean showTime){
		if (showTime && mSongTimePerc >= 0){
			float barHeight = Math.max(4, 0.01f*mHeight);
			gl.glColor4f(1, 1, 1, 0.6f);
			PianoKeyboard.drawQuad(gl, mTexTime, 0, mHeight - barHeight, mWidth*Math.min(1, mSongTimePerc), barHeight, 0, 0, 1, 1);
			gl.glColor4f(1, 1, 1, 1);
		}
	}
	
	public synchronized void drawParticlesTop(GL10 gl){
		for (Particle p : mParticles){
			gl.glColor4f(1, 1, 1, 1 - 1.0f*p.age/p.life);
			// particles follow the keyboard as it scrolls
			float x = p.x - (mKeyboardOffset - p.keyboardOffset)*mWhiteKeyWidth;
			PianoKeyboard.drawQuad(gl, mTexParticles[p.texture], x - p.size/2, p.y - p.size/2, p.size, p.size, 0, 0, 1, 1);
		}
		// the hit word (a 128x32 row of four) and below it the combo, in the song area
		float wordWidth = 0.4f*mWidth;
		float wordHeight = wordWidth/4;
		float wordY = mKeyboardHeight + 0.6f*(mHeight - mKeyboardHeight);
		if (mString >= 0 && mStringAge < STRING_LIFE){
			gl.glColor4f(1, 1, 1, 1 - 1.0f*mStringAge/STRING_LIFE);
			PianoKeyboard.drawQuad(gl, mTexStrings, (mWidth - wordWidth)/2, wordY, wordWidth, wordHeight, 0, mString/4f, 1, (mString + 1)/4f);
		}
		if (mComboAge < COMBO_LIFE){
			gl.glColor4f(1, 1, 1, 1 - 1.0f*mComboAge/COMBO_LIFE);
			String digits = String.valueOf(mCombo);
			// COMBO is 128x32 at the top left, each digit 16x32 below it
			float x = (mWidth - wordHeight*(4 + digits.length()/2f))/2;
			float y = wordY - wordHeight;
			PianoKeyboard.drawQuad(gl, mTexCombo, x, y, 4*wordHeight, wordHeight, 0, 0, 0.5f, 0.5f);
			x += 4*wordHeight;
			for (int i=0; i<digits.length(); i++){
				int d = digits.charAt(i) - '0';
				PianoKeyboard.drawQuad(gl, mTexCombo, x, y, wordHeight/2, wordHeight, d/16f, 0.5f, (d + 1)/16f, 1);
				x += wordHeight/2;
			}
		}
		gl.glColor4f(1, 1, 1, 1);
	}
	
	public synchronized void setSize(int width, int height, float keyboardHeight){
		mWidth = width;
		mHeight = height;
		mKeyboardHeight = keyboardHeight;
		mWhiteKeyWidth = 1.0f*width/PianoKeyboard.readKeyNumber(mContext);
	}
	
	public synchronized void addWrong(float x, float y){
		addParticle(TEX_WRONG, x, y, 0, 0, mWhiteKeyWidth, WRONG_LIFE);
	}
	
	/**
	 * Stars flying out of (x, y): type 0 gold (perfect), 1 silver (great), 2 bronze (good).
	 */
	public synchronized void addStars(float x, float y, int type, int count){
		float size = 0.5f*mWhiteKeyWidth;
		for (int i=0; i<count; i++){
			double angle = 2*Math.PI*mRandom.nextDouble();
			// pixels per ms: from 1 to 3 star sizes in a star's life
			float speed = size*(1 + 2*mRandom.nextFloat())/STAR_LIFE;
			addParticle(type, x, y, (float)Math.cos(angle)*speed, (float)Math.sin(angle)*speed, size, STAR_LIFE);
		}
	}
	
	private void addParticle(int texture, float x, float y, float vx, float vy, float size, long life){
		Particle p = new Particle();
		p.texture = texture;
		p.x = x;
		p.y = y;
		p.vx = vx;
		p.vy = vy;
		p.size = size;
		p.keyboardOffset = mKeyboardOffset;
		p.life = life;
		mParticles.add(p);
	}
	
	public synchronized void setCombo(int combo){
		mCombo = combo;
		mComboAge = 0;
	}
}
