/*
 * Start screen. On first run it works out the on-screen key count from the display size. It shows
 * a loading panel until the shared SoundManager reports it is initialized, then shows buttons
 * leading to song selection, the package screen and settings. It also defines the preference names
 * and Intent extra keys that other screens share, including the play options GameLogic reads.
 */
package it.b77.pianomaster2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public class PianoMasterActivity extends Activity {

	/**
	 * Name of the private preferences file, which GameLogic also reads for its display switches.
	 */
	public static final String PREFS_NAME="PMPrefs";
	public static final String PREFS_PARAM_LAST_NEWS_SHOWN = "LastNewsShown";
	public static final String PREFS_PARAM_SHOW_STARS = "ShowStars";
	public static final String PREFS_PARAM_SHOW_HIT = "ShowHit";
	public static final String PREFS_PARAM_SHOW_COMBO = "ShowCombo";
	public static final String PREFS_PARAM_SHOW_WRONG = "ShowWrong";
	public static final String PREFS_PARAM_SHOW_TIME = "ShowTime";
	public static final String PREFS_PARAM_SHOW_NOTE_NAMES = "ShowNoteNames";
	public static final String PREFS_PARAM_KEY_NUMBER = "KeyNumber";
	public static final String PREFS_PARAM_LAST_PLAY_LEVEL = "LastPlayLevel";

	public static final String CUSTOM_PLAY_PREF_WAIT_KEYPRESS = "CustomPlayWaitKeypress";
	public static final String CUSTOM_PLAY_PREF_NOTE_TIME = "CustomPlayNoteTime";
	public static final String CUSTOM_PLAY_PREF_SONG_SPEED = "CustomPlaySongSpeed";
	public static final String CUSTOM_PLAY_PREF_HAND = "CustomPlayPlayHand";
	public static final String CUSTOM_PLAY_PREF_ACCOMPAINMENT = "CustomPlayPlayAccompainment";
	public static final String CUSTOM_PLAY_PREF_TRANSPOSITION = "CustomPlayTransposition";
	
	/**
	 * Extras for the game's options Bundle; GameLogic reads the song id, waiting, note time, play
	 * level, hand, accompaniment, speed and transposition from them.
	 */
	public static final String KEY_SONG_ID = "it.b77.pianomaster.song_id";
	public static final String KEY_WAIT_KEY_PRESS = "it.b77.pianomaster.wait_key_press";
	public static final String KEY_NOTE_TIME = "it.b77.pianomaster.note_time";
	public static final String KEY_PLAY_LEVEL = "it.b77.pianomaster.play_level";
	/**
	 * Values for KEY_PLAY_LEVEL; GameLogic treats PLAY_LEVEL_LISTEN as autoplay of every channel.
	 */
	public static final int PLAY_LEVEL_WAIT = 0;
	public static final int PLAY_LEVEL_NO_WAIT = 1;
	public static final int PLAY_LEVEL_SLOWER = 2;
	public static final int PLAY_LEVEL_LISTEN = 3;
	public static final int PLAY_LEVEL_CUSTOM = 4;
	public static final String KEY_PLAY_HAND = "it.b77.pianomaster.play_hand";
	public static final String KEY_PLAY_ACCOMPAINMENT = "it.b77.pianomaster.play_accompainment";
	public static final String KEY_SONG_SPEED = "it.b77.pianomaster.song_speed";
	public static final String KEY_TRANSPOSITION = "it.b77.pianomaster.transposition";
	public static final String KEY_SCORES = "it.b77.pianomaster.scores";
	public static final String KEY_RATING = "it.b77.pianomaster.rating";
	public static final String KEY_MAX_COMBO = "it.b77.pianomaster.max_combo";
	

	private Button mBtnStart;
	private Button mBtnBuy;
	private Button mBtnSettings;
	private View mViewLoading;
	private View mViewMain;
	private ProgressBar mProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// force volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// initialize preferences (if not initialized yet)
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// force calculate the Keynumber property based on screen size
		int keyNumber = Integer.parseInt(prefs.getString(PREFS_PARAM_KEY_NUMBER, "0"));
		// The key count is stored as a string, with 0 meaning not yet computed. It is derived once
		// from the longer screen side at 0.35 inch per key, clamped to 7..14 and saved. A 2.7 inch
		// side gives round(7.71) = 8 keys, and a 6 inch side gives 17, which is clamped to 14.
		if (keyNumber==0){
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    float widthInInches = dm.widthPixels / dm.xdpi;
		    float heightInInches = dm.heightPixels / dm.ydpi;
	    	keyNumber = (int)Math.round(Math.max(widthInInches, heightInInches)/0.35);
	    	if (keyNumber<7){
	    		keyNumber = 7;
	    	} else if (keyNumber>14){
	    		keyNumber = 14;
	    	}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_PARAM_KEY_NUMBER, String.valueOf(keyNumber));
			// commit writes synchronously, so the value is stored before this method goes on.
			editor.commit();
		}
		
		mBtnStart = (Button) findViewById(R.id.btnStart);
		mBtnBuy = (Button) findViewById(R.id.btnBuy);
		mBtnSettings = (Button) findViewById(R.id.btnSettings);
		mViewLoading = findViewById(R.id.layLoading);
		mViewMain = findViewById(R.id.layMain);
		mProgress = (ProgressBar) findViewById(R.id.progressBar1);
		mProgress.setProgress(0);
		
		// SoundManager is a shared instance, so a recreated activity goes straight to the main
		// panel if loading has already finished.
		if (SoundManager.getInstance().isInitialized()){
			mViewLoading.setVisibility(View.GONE);
			mViewMain.setVisibility(View.VISIBLE);
		} else {
			mViewLoading.setVisibility(View.VISIBLE);
			mViewMain.setVisibility(View.GONE);
		}
		
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentSongSelect = new Intent(PianoMasterActivity.this, SongSelectionActivity.class);
				startActivity(intentSongSelect);
			}
		});

		mBtnBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentSpecial = new Intent(PianoMasterActivity.this, PackageSelectionActivity.class);
				startActivity(intentSpecial);
			}
		});
		
		mBtnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentSettings = new Intent(PianoMasterActivity.this, SettingsActivity.class);
				startActivity(intentSettings);
			}
		});
		
		// Loading runs on a separate thread so the UI thread is not blocked while sounds
		// initialize.
		if (!SoundManager.getInstance().isInitialized()){
			new SoundInitTask().start();
		}
	}

	/**
	 * Called from the loading thread, but views may only be touched on the UI thread.
	 */
	public void onProgressUpdate(final int progress) {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgress.setProgress(progress);
	        }
	    });
	}

	/**
	 * Swaps the loading panel for the main one, on the UI thread for the same reason as
	 * onProgressUpdate.
	 */
	public void onSoundInitComplete() {
		runOnUiThread(new Runnable() {
			public void run() {
				mViewLoading.setVisibility(View.GONE);
				mViewMain.setVisibility(View.VISIBLE);
	        }
	    });
	}
	
	/**
	 * Runs SoundManager initialization with the application context, which outlives this activity,
	 * and passes the activity itself as the second argument.
	 */
	private class SoundInitTask extends Thread{
		@Override
		public void run(){
			SoundManager.getInstance().Init(getApplicationContext(), PianoMasterActivity.this);
		}
	};
}
