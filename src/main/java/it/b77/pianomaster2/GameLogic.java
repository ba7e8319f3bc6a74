/*
 * Runs one play session. The constructor reads the play options, any saved state and the display
 * preferences, then builds the song area, keyboard and particle layer. After that the renderer
 * calls updatePhisics and draw once per frame, and touches arrive through pointerDown and
 * pointerUp. Song time advances by the wall-clock milliseconds between frames, can be held back in
 * wait mode, and drives scrolling, misses and autoplayed notes. pointerDown grades each touched
 * key against the song and updates the score and combo, and score, best combo and song time are
 * kept through onSaveInstanceState.
 */
package it.b77.pianomaster2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game logic.
 * Manages updating events for song, keyboard, particles, etc.
 */
public class GameLogic {	
	/**
	 * Bundle keys for the state that onSaveInstanceState writes and the constructor reads back.
	 */
	private static final String KEY_SCORE="score";
	private static final String KEY_MAX_COMBO="maxCombo";
	private static final String KEY_SONG_TIME="songTime";
	
	/**
	 * Points added for each judgement; wrong and missed notes add nothing, so their only effect is
	 * the combo reset.
	 */
	private static final long POINTS_WRONG = 0;
	private static final long POINTS_MISS = 0;
	private static final long POINTS_GOOD = 100;
	private static final long POINTS_GREAT = 115;
	private static final long POINTS_PERFECT = 130;
	
	/**
	 * Combo thresholds: a combo below 5 uses index 0, 5 to 14 index 1, 15 to 29 index 2, and 30 or
	 * more index 3, so the multiplier and star arrays need one entry more than this one.
	 */
	private static final long[] COMBO_LEVEL=new long[]{5, 15, 30};
	/**
	 * Every multiplier is 1.0, so the combo level changes only the star count, not the points.
	 */
	private static final double[] COMBO_MULT=new double[]{1.0, 1.0, 1.0, 1.0};
	private static final int[] COMBO_STARS=new int[]{1, 2, 3, 4};

	private Context mContext;
	private GameActivity mGameActivity;

	private PianoKeyboard mKeyboard;
	private SongArea mSongArea;
	private ParticleManager mParticleManager;
	private SoundManager mSoundManager;

	private float mViewWidth;
	private float mViewHeight;

	private long mCurrentTime;
	private long mPreviousTime;
	
	/**
	 * When set, updatePhisics lets SongArea.getSongStopTime pull song time back each frame.
	 */
	private boolean mWaitKeyPress;
	// time spent waiting for user to play (when mWaitKeyPress is enabled)
	private long mWaitTime;
	/**
	 * Milliseconds of song elapsed, compared with mGameOverTime and divided by it for the progress
	 * display.
	 */
	private long mSongTime;
	private long mGameOverTime;
	private long mScore;
	private int mComboCount;
	private int mMaxCombo;
	
	private boolean mGameOver;
	
	private boolean mGamePaused;
	
	// play hand or autoplay
	private int mPlayChannel;
	/**
	 * -1 autoplays every channel, 0 or 1 autoplays that channel, and 2 turns autoplay off; values
	 * below 2 run autoplay, and values of 0 or more run miss detection.
	 */
	private int mAutoplayChannel;
	
	// particle preferences
	private boolean mShowStars;
	private boolean mShowHit;
	private boolean mShowCombo;
	private boolean mShowWrong;
	private boolean mShowTime;
	private boolean mShowNoteNames;
	
	public GameLogic(Bundle options, Bundle savedInstanceState, Context ctx, GameActivity gameAct){
		mContext = ctx;
		mGameActivity = gameAct;
		
		mCurrentTime = System.currentTimeMillis();
		
		mScore=0;
		mComboCount=0;
		mMaxCombo=0;
		mWaitTime=0;
		
		// read options
		mWaitKeyPress = options.getBoolean(PianoMasterActivity.KEY_WAIT_KEY_PRESS);
		
		mPlayChannel = options.getInt(PianoMasterActivity.KEY_PLAY_HAND, 0);
		int playLevel = options.getInt(PianoMasterActivity.KEY_PLAY_LEVEL);
		if (playLevel == PianoMasterActivity.PLAY_LEVEL_LISTEN){
			// autoplay every channel
			mAutoplayChannel = -1;
		} else {
			if (options.getBoolean(PianoMasterActivity.KEY_PLAY_ACCOMPAINMENT, true)){
				// The accompaniment is the other hand: playing channel 0 autoplays channel 1, and
				// playing channel 1 autoplays channel 0.
				mAutoplayChannel = (mPlayChannel+1)%2;
			} else {
				// no autoplay
				mAutoplayChannel = 2;
			}
		}
		
		mGameOver = false;
		
		mGamePaused=false;
		
		// Restores score, best combo and song time after the activity is recreated; the running
		// combo starts again at 0.
		if (savedInstanceState != null){
			mMaxCombo = savedInstanceState.getInt(KEY_MAX_COMBO);
			mScore = savedInstanceState.getLong(KEY_SCORE);
			mSongTime = savedInstanceState.getLong(KEY_SONG_TIME);
		}
		
		SharedPreferences prefs = ctx.getSharedPreferences(PianoMasterActivity.PREFS_NAME, Context.MODE_PRIVATE);
		mShowStars = prefs.getBoolean(PianoMasterActivity.PREFS_PARAM_SHOW_STARS, true);
		mShowHit = prefs.getBoolean(PianoMasterActivity.PREFS_PARAM_SHOW_HIT, true);
		mShowCombo = prefs.getBoolean(PianoMasterActivity.PREFS_PARAM_SHOW_COMBO, true);
		mShowWrong = prefs.getBoolean(PianoMasterActivity.PREFS_PARAM_SHOW_WRONG, true);
		mShowTime = prefs.getBoolean(PianoMasterActivity.PREFS_PARAM_SHOW_TIME, true);
		mShowNoteNames = prefs.getBoolean(PianoMasterActivity.PREFS_PARAM_SHOW_NOTE_NAMES, true);

		// SongArea receives the same saved bundle for its own state. The keyboard is built after
		// it because the keyboard's starting offset comes from it.
		mSongArea = new SongArea(ctx, options.getInt(PianoMasterActivity.KEY_SONG_ID), options.getDouble(PianoMasterActivity.KEY_SONG_SPEED, 1.0), options.getLong(PianoMasterActivity.KEY_NOTE_TIME, 200), options.getInt(PianoMasterActivity.KEY_TRANSPOSITION, 0), mPlayChannel, savedInstanceState);
		mGameOverTime = mSongArea.getGameOverTime();
		
		mKeyboard = new PianoKeyboard(ctx, mSongArea.getKeyBoardOffset());
		mParticleManager = new ParticleManager(ctx);
		mSoundManager = SoundManager.getInstance();
	}

	public void initGl(GL10 gl){
		mKeyboard.initGl(gl);
		mSongArea.initGl(gl);
		mParticleManager.initGl(gl, mWaitKeyPress);
	}
	
	/**
	 * While paused, particles still update with zero elapsed time and the clock fields are left
	 * untouched; resumeGame resets them so the pause is not counted as song time.
	 */
	public void updatePhisics(){
		if (mGamePaused){
			float songTimePerc = -1.0f;
			if (mShowTime){
				songTimePerc = 1.0f*mSongTime/mGameOverTime;
			}
			mParticleManager.moveParticles(0, songTimePerc);		
		} else{
			mPreviousTime = mCurrentTime;
			mCurrentTime = System.currentTimeMillis();
			
			long elapsed = mCurrentTime - mPreviousTime;
			
			mSongTime += elapsed;
			
			// The mGameOver flag makes this fire only once, and the frame updates keep running
			// afterwards.
			if (mSongTime > mGameOverTime && !mGameOver){
				mGameOver = true;
				
				double maxScore=0;
				// calculate the maximum theoretical score
				long prevLevel=0;
				// The maximum assumes every note is perfect at its combo band's multiplier: 5
				// notes at index 0, 10 at index 1, 15 at index 2 and the rest at index 3. With
				// every multiplier at 1.0 this totals noteCount*130, so 100 notes give 13000.
				for (int i=0; i<COMBO_LEVEL.length; i++){
					maxScore += (COMBO_LEVEL[i]-prevLevel)*POINTS_PERFECT*COMBO_MULT[i];
					prevLevel=COMBO_LEVEL[i];
				}
				maxScore += (mSongArea.getNoteCount()-prevLevel)*POINTS_PERFECT*COMBO_MULT[COMBO_LEVEL.length];
				
				mGameActivity.onGameOver(mScore, Math.round(maxScore), mMaxCombo);
			}
			
			if (mWaitKeyPress){
				// If the song area returns an earlier time, the song is held there and the
				// held-back milliseconds add up in mWaitTime; once it stops holding, mWaitTime
				// goes back to 0.
				long newSongTime = mSongArea.getSongStopTime(mSongTime);
				if (newSongTime < mSongTime){
					mWaitTime += (mSongTime - newSongTime);
				} else {
					mWaitTime = 0;
				}
				mSongTime = newSongTime;
			}
			
			float keyboardOffset = mSongArea.moveKeyboard(mSongTime, elapsed);
			mKeyboard.setKeyboardOffset(keyboardOffset);
			mParticleManager.setKeyboardOffset(keyboardOffset);
			
			float songTimePerc = -1.0f;
			if (mShowTime){
				songTimePerc = 1.0f*mSongTime/mGameOverTime;
			}
			mParticleManager.moveParticles(elapsed, songTimePerc);
			
			// Miss checks and autoplay run only while the song is not being held.
			if (mWaitTime == 0){
				if (mAutoplayChannel >= 0){
					
					float[] cellCenter = new float[2];
					// check missed
					float distance = mSongArea.getMissed(mSongTime, cellCenter);
					// getMissed is called until it returns a negative distance, so every note
					// passed in one frame counts as a miss and resets the combo.
					while (distance >= 0){
						if (mShowHit){
							// miss
							mParticleManager.setString(0);
						}
						mScore += POINTS_MISS;
						mComboCount = 0;
						distance = mSongArea.getMissed(mSongTime, cellCenter);
					}
				}
				
				// autoplay
				SongNote note;
				if (mAutoplayChannel < 2){
					note = mSongArea.getNoteToBePlayed(mSongTime, mAutoplayChannel);
					// In listen mode the keys are released once per frame that has notes, then
					// each note on the player's channel is shown pressed.
					if (mAutoplayChannel < 0 && note != null){
						// release all your fingers
						mKeyboard.allKeysUp();
					}
					while (note != null){
						// Sound and key indices are relative to the keyboard's first key, the same
						// indexing that pointerDown passes to playSound.
						mSoundManager.playSound(note.getMidiNumber() - mKeyboard.getNoteFirstKey());
						if (mAutoplayChannel < 0 && note.getChannel() == mPlayChannel){
							mKeyboard.keyDown(note.getMidiNumber() - mKeyboard.getNoteFirstKey());
						}

						note = mSongArea.getNoteToBePlayed(mSongTime, mAutoplayChannel);
					}
				}
			}
				
		}
	}
	
	
	/**
	 * Layers are drawn back to front with depth testing off, so the call order alone sets what
	 * appears on top.
	 */
	public void draw(GL10 gl){
			
		// FIRST: DRAW BACKGROUND (e.g. the keyboard region)
		mSongArea.drawBackground(gl);

		// second: draw the particles that need to be behind
		mParticleManager.drawParticlesBottom(gl, mShowTime);
		
		// THIRD: DRAW SONG AREA
		mSongArea.draw(gl, mSongTime);

		// FOURTH: DRAW KEYBOARD
		mKeyboard.draw(gl, mShowNoteNames);

		// FIFTH: DRAW the particles that need to be in front
		mParticleManager.drawParticlesTop(gl);
	}
	
	
	/**
	 * The keyboard takes the bottom 35% of the height and the song area the top 65%. The keyboard
	 * is sized first because setSize reads its keys and key widths. Resetting both clocks keeps
	 * the time before layout out of song time.
	 */
	public void setScreenSize(int width, int height){
		mViewWidth = width;
		mViewHeight = height;

		// NOTE: SONG AREA IS 65% OF TOTAL HEIGHT
		float keyboardHeight = 0.35f*height;

		mKeyboard.setKeyBoardSize(width, keyboardHeight);
		
		mSongArea.setSize(mKeyboard.getPianoKeys(), mKeyboard.getWhiteKeyWidth(), mKeyboard.getBlackKeyWidth(), 0.65f*height, keyboardHeight, width);

		mParticleManager.setSize(width, height, keyboardHeight);

		mPreviousTime = mCurrentTime = System.currentTimeMillis();
	}
	
	public void pauseGame(){
		mGamePaused = true;
	}
	
	public void resumeGame(){
		mPreviousTime = mCurrentTime = System.currentTimeMillis();
		mGamePaused = false;
	}
	
	public void pointerDown(int playerId, float xScreen, float yScreen){
		// Touch y counts from the top while the GL projection counts from the bottom, hence
		// mViewHeight - yScreen; a negative key means no key was touched, so nothing is played or
		// scored.
		int key=mKeyboard.pointerDown(playerId, xScreen, mViewHeight-yScreen);

		float[] cellCenter = new float[2];
		
		if (key >= 0){
			// immediately play a sound
			mSoundManager.playSound(key);
			
			// now check for collision with the song
			// get combo level multipliers
			int comboIndex = COMBO_LEVEL.length;
			// comboIndex uses the combo before this hit: a combo of 14 gives index 1 and 2 stars
			// even though this hit makes it 15.
			for (int i=0; i<COMBO_LEVEL.length; i++){
				if (mComboCount < COMBO_LEVEL[i]){
					comboIndex = i;
					break;
				}
			}
			// Distance bands: negative is a wrong note, up to 0.3 perfect, up to 0.6 great, up to
			// 1 good, and above 1 a miss. The three hit bands raise the combo and the other two
			// reset it; setString ids run 3 perfect, 2 great, 1 good, 0 miss.
			float distance = mSongArea.testHit(key, mSongTime, mWaitTime, cellCenter);
			if (distance < 0){
				// WRONG NOTE
				if (mShowWrong){
					mParticleManager.addWrong(xScreen, mViewHeight-yScreen);
				}
				mScore += POINTS_WRONG;
				mComboCount = 0;
			} else if (distance <= 0.3f){
				// PERFECT
				if (mShowStars){
					mParticleManager.addStars(cellCenter[0], cellCenter[1], 0, COMBO_STARS[comboIndex]);
				}
				if (mShowHit){
					mParticleManager.setString(3);
				}
				// The compound assignment narrows the double product back to long, so 130*1.0 adds
				// 130.
				mScore += POINTS_PERFECT*COMBO_MULT[comboIndex];
				mComboCount++;
				// The combo counter appears only once the combo before the hit has reached 5.
				if (comboIndex > 0 && mShowCombo){
					mParticleManager.setCombo(mComboCount);
				}
			} else if (distance <= 0.6f){
				// GREAT
				if (mShowStars){
					mParticleManager.addStars(cellCenter[0], cellCenter[1], 1, COMBO_STARS[comboIndex]);
				}
				if (mShowHit){
					mParticleManager.setString(2);
				}
				mScore += POINTS_GREAT*COMBO_MULT[comboIndex];
				mComboCount++;
				if (comboIndex > 0 && mShowCombo){
					mParticleManager.setCombo(mComboCount);
				}
			} else if (distance <= 1){
				// GOOD
				if (mShowStars){
					mParticleManager.addStars(cellCenter[0], cellCenter[1], 2, COMBO_STARS[comboIndex]);
				}
				if (mShowHit){
					mParticleManager.setString(1);
				}
				mScore += POINTS_GOOD*COMBO_MULT[comboIndex];
				mComboCount++;
				if (comboIndex > 0 && mShowCombo){
					mParticleManager.setCombo(mComboCount);
				}
			} else {
				// too far: bad notes
				if (mShowHit){
					mParticleManager.setString(0);
				}
				mScore += POINTS_MISS;
				mComboCount = 0;
			}
			// Checked after every graded touch so the best combo survives later resets.
			if (mComboCount > mMaxCombo){
				mMaxCombo = mComboCount;
			}
		}
	}

	public void pointerUp(int playerId){
		mKeyboard.pointerUp(playerId);
	}
	
	public void onSaveInstanceState(Bundle outState){
		outState.putLong(KEY_SONG_TIME, mSongTime);
		outState.putLong(KEY_SCORE, mScore);
		outState.putInt(KEY_MAX_COMBO, mMaxCombo);
		if (mSongArea != null){
			mSongArea.onSaveInstanceState(outState);
		}
	}

}
