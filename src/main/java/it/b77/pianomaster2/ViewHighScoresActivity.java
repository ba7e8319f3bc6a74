/*
 * Shows the result of a finished game next to the best stored score for the same song and play
 * level. It saves the new score when none is stored or when it beats the stored one, and plays one
 * of two sounds depending on the outcome. onCreate reads song id, points, rating, max combo and
 * play level from the launching intent's extras, compares them with the DbAdapter row, fills the
 * current and previous columns, and wires four buttons: replay, menu, plain-text share and an Open
 * Graph post. The previous-score fields survive re-creation through onSaveInstanceState. Each
 * lifecycle callback is forwarded to a UiLifecycleHelper, which onActivityResult uses to learn the
 * outcome of the share dialog and re-enable its button.
 */
package it.b77.pianomaster2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;

public class ViewHighScoresActivity extends Activity {
	/**
	 * Bundle keys that keep the previous best across re-creation, so onCreate can skip the
	 * database on the second pass.
	 */
	private static final String KEY_PREVIOUS_POINTS = "previous_points";
	private static final String KEY_PREVIOUS_RATING = "previous_rating";
	private static final String KEY_PREVIOUS_MAX_COMBO = "previous_max_combo";
	/**
	 * Created only on the first onCreate, never after a restore. It stays null if
	 * MediaPlayer.create fails, and onStop releases it and sets it back to null.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * A value of -1 in all three previous fields means "no earlier score". The display branch
	 * tests only mPreviousPoints < 0, so the three must be set together.
	 */
	private long mPreviousPoints;
	private int mPreviousRating;
	private int mPreviousMaxCombo;
	/**
	 * Needs onCreate, onResume, onPause, onSaveInstanceState, onDestroy and onActivityResult
	 * forwarded to it to follow the share dialog.
	 */
	private UiLifecycleHelper uiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscores);

		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A key missing from the extras reads as 0 through the Bundle getters.
		Bundle options = getIntent().getExtras();
		final int songId = options.getInt(PianoMasterActivity.KEY_SONG_ID);
		final long points = options.getLong(PianoMasterActivity.KEY_SCORES);
		final int rating = options.getInt(PianoMasterActivity.KEY_RATING);
		int maxCombo = options.getInt(PianoMasterActivity.KEY_MAX_COMBO);
		final int playLevel = options.getInt(PianoMasterActivity.KEY_PLAY_LEVEL);

		// On re-creation the previous values come from the Bundle, and no sound plays. Querying
		// the database again would find the score this activity just wrote and wrongly label it as
		// not beaten.
		if (savedInstanceState != null) {
			mPreviousPoints = savedInstanceState.getLong(KEY_PREVIOUS_POINTS);
			mPreviousRating = savedInstanceState.getInt(KEY_PREVIOUS_RATING);
			mPreviousMaxCombo = savedInstanceState.getInt(
					KEY_PREVIOUS_MAX_COMBO);
		} else
			// custom level scores are never stored
			if (playLevel == PianoMasterActivity.PLAY_LEVEL_CUSTOM) {
				// A custom-level run is displayed as a first score, with "-" in the previous
				// column, but plays the no-top sound.
				mPreviousMaxCombo = -1;
				mPreviousRating = -1;
				mPreviousPoints = -1;
				mMediaPlayer = MediaPlayer.create(getApplicationContext(),
						R.raw.app_no_top);
				// MediaPlayer.create returns null when the player cannot be prepared, so each
				// start is guarded.
				if (mMediaPlayer != null) mMediaPlayer.start();
			} else {
				// The adapter is opened and closed within this branch only.
				DbAdapter db = new DbAdapter(getApplicationContext());
				db.open();
				SavedScore s = db.getScore(songId, playLevel);
				// With no stored row, the current score is saved and treated as a first record for
				// the labels, yet the sound played is still the no-top one.
				if (s == null) {
					mPreviousMaxCombo = -1;
					mPreviousRating = -1;
					mPreviousPoints = -1;
					db.updateScore(songId, points, rating, maxCombo, playLevel);
					mMediaPlayer = MediaPlayer.create(getApplicationContext(),
							R.raw.app_no_top);
					if (mMediaPlayer != null) mMediaPlayer.start();
				} else {
					mPreviousPoints = s.getPoints();
					mPreviousRating = s.getRating();
					mPreviousMaxCombo = s.getMaxCombo();
					// The comparison is strict: with 1200 stored and 1200 scored now, the row is
					// left unchanged and the no-top sound plays.
					if (points > s.getPoints()) {
						db.updateScore(songId, points, rating, maxCombo,
								playLevel);
						mMediaPlayer = MediaPlayer.create(getApplicationContext(),
								R.raw.app_top );
						if (mMediaPlayer != null) mMediaPlayer.start();
					} else {
						mMediaPlayer = MediaPlayer.create(getApplicationContext(),
								R.raw.app_no_top);
						if (mMediaPlayer != null) mMediaPlayer.start();
					}
				}
				db.close();
			}
		TypedArray ratingColors;
		// The colour array is indexed by rating, the same index used into R.array.rating. It must
		// be recycled only after the last getColor call.
		ratingColors = this.getResources().obtainTypedArray(R.array.rating_color);
		((TextView) findViewById(R.id.txtCurrentPoints)).setText(String.valueOf(points));
		((TextView) findViewById(R.id.txtCurrentPoints)).setTextColor(ratingColors.getColor(rating, 0));
		((TextView) findViewById(R.id.txtCurrentMaxCombo)).setText(String.valueOf(maxCombo));
		((TextView) findViewById(R.id.txtCurrentMaxCombo)).setTextColor(ratingColors.getColor(rating, 0));
		((TextView) findViewById(R.id.txtCurrentRating)).setText(this.getResources().getStringArray(R.array.rating)[rating]);
		((TextView) findViewById(R.id.txtCurrentRating)).setTextColor(ratingColors.getColor(rating, 0));
		// -1 from either the custom branch or a missing row lands here. Index 0 supplies the
		// neutral colour, and the "top" labels are shown.
		if (mPreviousPoints < 0) {
			((TextView) findViewById(R.id.txtPreviousPoints)).setText("-");
			((TextView) findViewById(R.id.txtPreviousPoints)).setTextColor(ratingColors.getColor(0, 0));
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setText("-");
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setTextColor(ratingColors.getColor(0, 0));
			((TextView) findViewById(R.id.txtPreviousRating)).setText("-");
			((TextView) findViewById(R.id.txtPreviousRating)).setTextColor(ratingColors.getColor(0, 0));
			((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_top);
			((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_top);
		} else {
			((TextView) findViewById(R.id.txtPreviousPoints)).setText(String.valueOf(mPreviousPoints));
			((TextView) findViewById(R.id.txtPreviousPoints)).setTextColor(ratingColors.getColor(mPreviousRating, 0));
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setText(String.valueOf(mPreviousMaxCombo));
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setTextColor(ratingColors.getColor(mPreviousRating, 0));
			((TextView) findViewById(R.id.txtPreviousRating)).setText(this.getResources().getStringArray(R.array.rating)[mPreviousRating]);
			((TextView) findViewById(R.id.txtPreviousRating)).setTextColor(ratingColors.getColor(mPreviousRating, 0));
			if (points > mPreviousPoints) {
				((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_top);
				((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_top);
			} else {
				((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_no_top);
				((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_no_top);
			}
		}
		ratingColors.recycle();
		((Button) findViewById(R.id.btnTryAgain)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replays with exactly the extras this activity received, so song and level stay
				// the same. CLEAR_TOP removes anything above an existing GameActivity in the task.
				Intent i = new Intent(ViewHighScoresActivity.this, GameActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtras(getIntent().getExtras());
				startActivity(i);
			}
		});
		((Button) findViewById(R.id.btnBackToMenu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same navigation as onBackPressed.
				Intent i = new Intent(ViewHighScoresActivity.this, PianoMasterActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		((Button) findViewById(R.id.btnShare)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The song id is mapped to its position in R.array.song_ids, which also indexes
				// song_names and song_authors. An id that is not found falls back to index 0.
				int[] ArraySongIds = getResources().getIntArray(R.array.song_ids);
				int songIndex = 0;
				for (int i=0; i<ArraySongIds.length; i++)
					if (ArraySongIds[i] == songId) {
						songIndex = i;
						break;
					}
				String pl = "";
				// Each known play level gets its button label. An unknown level leaves pl empty,
				// and the message still formats.
				switch(playLevel) {
					case PianoMasterActivity.PLAY_LEVEL_WAIT:
						pl = getString(R.string.btn_play_level_1);
						break;
					case PianoMasterActivity.PLAY_LEVEL_NO_WAIT:
						pl = getString(R.string.btn_play_level_2);
						break;
					case PianoMasterActivity.PLAY_LEVEL_SLOWER:
						pl = getString(R.string.btn_play_level_0);
						break;
					case PianoMasterActivity.PLAY_LEVEL_LISTEN:
						pl = getString(R.string.btn_play_level_auto);
						break;
					case PianoMasterActivity.PLAY_LEVEL_CUSTOM:
						pl = getString(R.string.btn_play_level_custom);
						break;
				}
				String[] arrayRating = getResources().getStringArray(R.array.rating);
				String[] ArraySongNames = getResources().getStringArray(R.array.song_names);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// msg_share receives the song name, the level label, the rating name and the
				// points, in that order.
				sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.msg_share),
						ArraySongNames[songIndex],
						pl,
						arrayRating[rating],
						points));
				// The chooser lets the user pick any app that accepts plain text.
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, null));
			}
		});

	     ((Button) findViewById(R.id.btnFacebook)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The post goes ahead only when the Facebook app can show an Open Graph action
					// dialog. Otherwise only a toast appears.
					if (FacebookDialog.canPresentOpenGraphActionDialog(getApplicationContext(), FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)) {
						((Button) findViewById(R.id.btnFacebook)).setEnabled(false);
						int[] ArraySongIds = getResources().getIntArray(R.array.song_ids);
						int songIndex = 0;
						for (int i=0; i<ArraySongIds.length; i++)
							if (ArraySongIds[i] == songId) {
								songIndex = i;
								break;
							}
						String pl = "";
						switch(playLevel) {
							case PianoMasterActivity.PLAY_LEVEL_WAIT:
								pl = getString(R.string.btn_play_level_1);
								break;
							case PianoMasterActivity.PLAY_LEVEL_NO_WAIT:
								pl = getString(R.string.btn_play_level_2);
								break;
							case PianoMasterActivity.PLAY_LEVEL_SLOWER:
								pl = getString(R.string.btn_play_level_0);
								break;
							case PianoMasterActivity.PLAY_LEVEL_LISTEN:
								pl = getString(R.string.btn_play_level_auto);
								break;
							case PianoMasterActivity.PLAY_LEVEL_CUSTOM:
								pl = getString(R.string.btn_play_level_custom);
								break;
						}
						String[] arrayRating = getResources().getStringArray(R.array.rating);
						String[] ArraySongNames = getResources().getStringArray(R.array.song_names);
						String[] ArraySongAuthors = getResources().getStringArray(R.array.song_authors);

			            // msg_facebook takes the level label, the rating name and the points. The
			            // song name goes into the object's title instead.
			            String desc = String.format(getString(R.string.msg_facebook),
							pl,
							arrayRating[rating],
							points);

				        // The object is created for posting together with the action. The action
				        // stores it under "piano_song", which is the same property name passed to
				        // the builder as the preview property.
				        OpenGraphObject pianoSong = OpenGraphObject.Factory.createForPost("pianomasterfree:piano_song");
				        pianoSong.setProperty("title",  ArraySongNames[songIndex]);
				        pianoSong.setProperty("image", "http://www.pianostudio.example/images/icona_big_free.png");
				        pianoSong.setProperty("description", desc);
				        pianoSong.setProperty("points", String.valueOf(points));
				        pianoSong.setProperty("rating", arrayRating[rating]);
				        pianoSong.setProperty("level", pl);
				        pianoSong.setProperty("author", ArraySongAuthors[songIndex]);
				        pianoSong.setProperty("no_feed_story", "false");
				        pianoSong.setProperty("fb:explicitly_shared", "true");
				        OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
				        action.setProperty("piano_song", pianoSong);
						FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(ViewHighScoresActivity.this, action, "pianomasterfree:play", "piano_song").build();
						// present() returns a pending call. Tracking it lets uiHelper match the
						// result later delivered to onActivityResult.
						uiHelper.trackPendingDialogCall(shareDialog.present());
					}
					else Toast.makeText(ViewHighScoresActivity.this, R.string.msg_error_facebook, Toast.LENGTH_SHORT).show();
				}
			});
	}

	@Override
    public void onBackPressed() {
        // Back opens the menu instead of finishing the activity, and CLEAR_TOP removes the game
        // and results screens above an existing menu.
        Intent i = new Intent(this, PianoMasterActivity.class);
		i.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP
		        );
		startActivity(i);
    }

	@Override
	protected void onStop() {
		super.onStop();
		// onPause only stops playback, so the player's resources are freed here. Nulling the field
		// keeps the later checks from touching a released player.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
		// Playback stops when the screen is left and is not restarted in onResume.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) mMediaPlayer.stop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		outState.putLong(KEY_PREVIOUS_POINTS, mPreviousPoints);
		outState.putInt(KEY_PREVIOUS_RATING, mPreviousRating);
		outState.putInt(KEY_PREVIOUS_MAX_COMBO, mPreviousMaxCombo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the active Facebook session before uiHelper dispatches it to the
		// dialog callback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		// Both outcomes re-enable the button that was disabled before the dialog opened. Only an
		// error also shows a toast.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Toast.makeText(ViewHighScoresActivity.this, R.string.msg_error_facebook, Toast.LENGTH_SHORT).show();
				((Button) findViewById(R.id.btnFacebook)).setEnabled(true);
			}
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				((Button) findViewById(R.id.btnFacebook)).setEnabled(true);
			}
		});
	}
}
