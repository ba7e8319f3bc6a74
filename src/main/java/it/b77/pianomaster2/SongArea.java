package it.b77.pianomaster2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Context;
import android.os.Bundle;

import javax.microedition.khronos.opengles.GL10;

/**
 * The song: its notes, which of them were pressed by the player or played by autoplay, and the
 * area above the keyboard where they fall. A note reaches the top of the keyboard at its time.
 */
public class SongArea {
	private static final String KEY_PRESSED="songAreaPressed";
	private static final String KEY_PLAYED="songAreaPlayed";
	private static final String KEY_KEYBOARD_OFFSET="songAreaKeyboardOffset";
	
	/**
	 * Song time shown by the song area, from the keyboard to the top; the keyboard also looks this
	 * far ahead for the notes it must show.
	 */
	private static final long VISIBLE_TIME = 2000;
	/**
	 * Most white keys the keyboard scrolls in one ms.
	 */
	private static final float KEYBOARD_SPEED = 0.01f;
	private static final long GAME_OVER_TAIL = 2000;

	private Context mContext;
	private SongNote[] mNotes;
	// notes already handed to autoplay
	private boolean[] mPlayed;
	private int mPlayChannel;
	private long mNoteTime;
	private int mKeyNumber;
	private float mKeyboardOffset;
	// where the keyboard is scrolling to
	private float mTargetOffset;
	
	private float mWhiteKeyWidth;
	private float mBlackKeyWidth;
	private float mSongAreaHeight;
	private float mKeyboardHeight;
	private int mWidth;
	
	private int mTexBackground;
	private int mTexNoteWhite;
	private int mTexNoteBlack;

	public SongArea(Context ctx, int songId, double songSpeed, long noteTime, int transposition, int playChannel, Bundle savedInstanceState){
		mContext = ctx;
		mNoteTime = noteTime;
		mPlayChannel = playChannel;
		mKeyNumber = PianoKeyboard.readKeyNumber(ctx);
		
		int resId;
		switch (songId){
		case 1: resId = R.raw.joy; break;
		case 2: resId = R.raw.clair; break;
		case 3: resId = R.raw.alouette; break;
		default: throw new IllegalArgumentException("Unknown song id " + songId);
		}
		
		// one note a line: time (ms at speed 1) channel midi
		List<SongNote> notes = new ArrayList<SongNote>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(resId), "US-ASCII"));
			try {
				String line;
				while ((line = reader.readLine()) != null){
					String[] fields = line.trim().split("\\s+");
					if (fields.length < 3 || fields[0].startsWith("#")){
						continue;
					}
					int midi = Integer.parseInt(fields[2]) + transposition;
					if (midi >= PianoKeyboard.FIRST_KEY && midi < PianoKeyboard.FIRST_KEY + PianoKeyboard.KEY_COUNT){
						notes.add(new SongNote(Math.round(Long.parseLong(fields[0])/songSpeed), Integer.parseInt(fields[1]), midi));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e){
			throw new RuntimeException("Cannot read song " + songId, e);
		}
		Collections.sort(notes, new Comparator<SongNote>(){
			public int compare(SongNote a, SongNote b){
				return a.getTime() < b.getTime() ? -1 : (a.getTime() > b.getTime() ? 1 : 0);
			}
		});
		mNotes = notes.toArray(new SongNote[notes.size()]);
		mPlayed = new boolean[mNotes.length];
		
		boolean[] pressed = null;
		boolean[] played = null;
		if (savedInstanceState != null){
			pressed = savedInstanceState.getBooleanArray(KEY_PRESSED);
			played = savedInstanceState.getBooleanArray(KEY_PLAYED);
		}
		if (pressed != null && played != null && pressed.length == mNotes.length && played.length == mNotes.length){
			for (int i=0; i<mNotes.length; i++){
				mNotes[i].setPressed(pressed[i]);
			}
			mPlayed = played;
			mKeyboardOffset = savedInstanceState.getFloat(KEY_KEYBOARD_OFFSET);
		} else {
			// show the first notes of the player, or middle C when the player has none
			mKeyboardOffset = clampOffset(Math.round(23.5f - mKeyNumber/2f));
			for (SongNote note : mNotes){
				if (note.getChannel() == mPlayChannel){
					mKeyboardOffset = targetOffset(note.getTime(), Float.NaN);
					break;
				}
			}
		}
		mTargetOffset = mKeyboardOffset;
	}
	
	public long getGameOverTime(){
		return (mNotes.length > 0 ? mNotes[mNotes.length - 1].getTime() : 0) + GAME_OVER_TAIL;
	}
	
	public int getNoteCount(){
		int count = 0;
		for (SongNote note : mNotes){
			if (note.getChannel() == mPlayChannel){
				count++;
			}
		}
		return count;
	}
	
	public float getKeyBoardOffset(){
		return mKeyboardOffset;
	}
	
	public void initGl(GL10 gl){
		mTexBackground = PianoKeyboard.loadTexture(gl, mContext, R.drawable.sfondo);
		mTexNoteWhite = PianoKeyboard.loadTexture(gl, mContext, R.drawable.note_white);
		mTexNoteBlack = PianoKeyboard.loadTexture(gl, mContext, R.drawable.note_black);
	}
	
	/**
	 * In wait mode the song halts at the player's first note not yet pressed.
	 */
	public long getSongStopTime(long songTime){
		for (SongNote note : mNotes){
			if (note.getChannel() == mPlayChannel && !note.isPressed()){
				return Math.min(note.getTime(), songTime);
			}
		}
		return songTime;
	}
	
	/**
	 * Scrolls the keyboard toward the offset that shows the coming player's notes, at most
	 * KEYBOARD_SPEED white keys per ms.
	 */
	public float moveKeyboard(long songTime, long elapsed){
		mTargetOffset = targetOffset(songTime, mTargetOffset);
		float step = KEYBOARD_SPEED*elapsed;
		if (Math.abs(mTargetOffset - mKeyboardOffset) <= step){
			mKeyboardOffset = mTargetOffset;
		} else {
			mKeyboardOffset += Math.signum(mTargetOffset - mKeyboardOffset)*step;
		}
		return mKeyboardOffset;
	}
	
	/**
	 * The offset showing the player's notes from the given time to VISIBLE_TIME later: the given
	 * one if they are all visible there, else one centring them (or starting at the lowest when they do
	 * not fit). With no such notes the given one.
	 */
	private float targetOffset(long from, float current){
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (SongNote note : mNotes){
			if (note.getTime() > from + VISIBLE_TIME){
				break;
			}
			if (note.getChannel() == mPlayChannel && note.getTime() >= from){
				float x = PianoKeyboard.keyXOffset(note.getMidiNumber());
				min = Math.min(min, x);
				max = Math.max(max, x + (PianoKeyboard.isBlack(note.getMidiNumber()) ? PianoKeyboard.BLACK_WIDTH : 1));
			}
		}
		if (min > max || (min >= current && max <= current + mKeyNumber)){
			return current;
		}
		if (max - min > mKeyNumber){
			return clampOffset((float)Math.floor(min));
		}
		return clampOffset(Math.round((min + max - mKeyNumber)/2));
	}
	
	private float clampOffset(float offset){
		return Math.max(0, Math.min(offset, PianoKeyboard.WHITE_KEY_COUNT - mKeyNumber));
	}
	
	/**
	 * Marks the next player's note whose window has passed and returns its distance; negative when
	 * there is none.
	 */
	public float getMissed(long songTime, float[] cellCenter){
		for (SongNote note : mNotes){
			if (songTime - note.getTime() <= mNoteTime){
				break;
			}
			if (note.getChannel() == mPlayChannel && !note.isPressed()){
				note.setPressed(true);
				setCellCenter(note, songTime, cellCenter);
				return 1.0f*(songTime - note.getTime())/mNoteTime;
			}
		}
		return -1;
	}
	
	/**
	 * Marks and returns the next note of the channel (-1 any) whose time has come and that autoplay
	 * has not played yet; null if none.
	 */
	public SongNote getNoteToBePlayed(long songTime, int channel){
		for (int i=0; i<mNotes.length && mNotes[i].getTime() <= songTime; i++){
			if (!mPlayed[i] && (channel < 0 || mNotes[i].getChannel() == channel)){
				mPlayed[i] = true;
				return mNotes[i];
			}
		}
		return null;
	}
	
	public void drawBackground(GL10 gl){
		gl.glColor4f(1, 1, 1, 1);
		PianoKeyboard.drawQuad(gl, mTexBackground, 0, mKeyboardHeight, mWidth, mSongAreaHeight, 0, 0, 1, 1);
	}
	
	/**
	 * Draws the notes still to come as cells falling on their keys: the player's unpressed notes,
	 * and faded the other hand's.
	 */
	public void draw(GL10 gl, long songTime){
		float cellHeight = 2*mNoteTime*mSongAreaHeight/VISIBLE_TIME;
		for (SongNote note : mNotes){
			if (note.getTime() > songTime + VISIBLE_TIME + mNoteTime){
				break;
			}
			boolean player = note.getChannel() == mPlayChannel;
			if (player && note.isPressed()){
				continue;
			}
			boolean black = PianoKeyboard.isBlack(note.getMidiNumber());
			float w = black ? mBlackKeyWidth : mWhiteKeyWidth;
			float x = (PianoKeyboard.keyXOffset(note.getMidiNumber()) - mKeyboardOffset)*mWhiteKeyWidth;
			float y = mKeyboardHeight + (note.getTime() - songTime)*mSongAreaHeight/VISIBLE_TIME - cellHeight/2;
			if (y + cellHeight > mKeyboardHeight && x + w > 0 && x < mWidth){
				gl.glColor4f(1, 1, 1, player ? 1.0f : 0.4f);
				PianoKeyboard.drawQuad(gl, black ? mTexNoteBlack : mTexNoteWhite, x, y, w, cellHeight, 0, 0, 1, 1);
			}
		}
		gl.glColor4f(1, 1, 1, 1);
	}
	
	public void setSize(PianoKey[] keys, float whiteKeyWidth, float blackKeyWidth, float songAreaHeight, float keyboardHeight, int width){
		// the keys' xOffsets are PianoKeyboard.keyXOffset, which the song area reads directly
		mWhiteKeyWidth = whiteKeyWidth;
		mBlackKeyWidth = blackKeyWidth;
		mSongAreaHeight = songAreaHeight;
		mKeyboardHeight = keyboardHeight;
		mWidth = width;
	}
	
	/**
	 * Takes the player's unpressed note of that key nearest in time within the window, marks it,
	 * writes its cell centre and returns its distance (with the wait time added); negative when
	 * there is none.
	 */
	public float testHit(int key, long songTime, long waitTime, float[] cellCenter){
		int midi = key + PianoKeyboard.FIRST_KEY;
		SongNote best = null;
		for (SongNote note : mNotes){
			if (note.getTime() > songTime + mNoteTime){
				break;
			}
			if (note.getChannel() == mPlayChannel && note.getMidiNumber() == midi && !note.isPressed() && Math.abs(songTime - note.getTime()) <= mNoteTime && (best == null || Math.abs(songTime - note.getTime()) < Math.abs(songTime - best.getTime()))){
				best = note;
			}
		}
		if (best == null){
			return -1;
		}
		best.setPressed(true);
		setCellCenter(best, songTime, cellCenter);
		return 1.0f*(Math.abs(songTime - best.getTime()) + waitTime)/mNoteTime;
	}
	
	private void setCellCenter(SongNote note, long songTime, float[] cellCenter){
		float w = PianoKeyboard.isBlack(note.getMidiNumber()) ? mBlackKeyWidth : mWhiteKeyWidth;
		cellCenter[0] = (PianoKeyboard.keyXOffset(note.getMidiNumber()) - mKeyboardOffset)*mWhiteKeyWidth + w/2;
		cellCenter[1] = mKeyboardHeight + (note.getTime() - songTime)*mSongAreaHeight/VISIBLE_TIME;
	}
	
	public void onSaveInstanceState(Bundle outState){
		boolean[] pressed = new boolean[mNotes.length];
		for (int i=0; i<mNotes.length; i++){
			pressed[i] = mNotes[i].isPressed();
		}
		outState.putBooleanArray(KEY_PRESSED, pressed);
		outState.putBooleanArray(KEY_PLAYED, mPlayed);
		outState.putFloat(KEY_KEYBOARD_OFFSET, mKeyboardOffset);
	}
}
