/*
 * Lets the user choose a play level for one song and then launches the game with settings to
 * match. onCreate reads the song id from the launching intent and finds its position in the
 * song_ids resource to show the title and author. It then maps five toggles to the level constants
 * and restores the last saved level through setLevel. setLevel checks only the matching toggle,
 * updates the description and score panel, and stores mSelectedPlayLevel. The start button reads
 * that field to build the intent extras and writes it back to shared preferences.
 */
package it.b77.pianomaster2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

public class PlayLevelSelectionActivity extends Activity
{
	/**
	 * Level from the most recent setLevel call; the start button switches on it and saves it as
	 * the last play level.
	 */
	private int				mSelectedPlayLevel;
	/**
	 * Indexed directly by the PLAY_LEVEL_* constants, so those constants must lie in 0..4 to fit
	 * the five slots.
	 */
	private ToggleButton[]	mPlayLevelToggles;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_level_selection);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The intent must carry extras with KEY_SONG_ID; SongSelectionActivity puts the tapped
		// card's view id there.
		final int songId = getIntent().getExtras().getInt(PianoMasterActivity.KEY_SONG_ID);
		
		final int[] ArraySongIds = getResources().getIntArray(R.array.song_ids);
		// If the id is not in song_ids, songIndex stays 0 and the first song's title and author
		// are shown; with ids {5, 9, 12} and songId 9 the index is 1.
		int songIndex = 0;
		for (int i = 0; i < ArraySongIds.length; i++)
		{
			if (ArraySongIds[i] == songId)
			{
				songIndex = i;
				break;
			}
		}
		
		final TextView t = (TextView)findViewById(R.id.txtTitle);
		// song_names and song_authors must be parallel to song_ids for songIndex to pick the right
		// entries.
		t.setText(getResources().getStringArray(R.array.song_names)[songIndex]); 

		final TextView t1 = (TextView)findViewById(R.id.txtAuthor);
		t1.setText(getResources().getStringArray(R.array.song_authors)[songIndex]);

		mPlayLevelToggles = new ToggleButton[5];
		
		mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_LISTEN]	= (ToggleButton)findViewById(R.id.btn_play_level_auto);
		mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_SLOWER]	= (ToggleButton)findViewById(R.id.btn_play_level_0);
		mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_WAIT]	= (ToggleButton)findViewById(R.id.btn_play_level_1);
		mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_NO_WAIT]	= (ToggleButton)findViewById(R.id.btn_play_level_2);
		mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_CUSTOM]	= (ToggleButton)findViewById(R.id.btn_play_level_custom);

		SharedPreferences prefs = getSharedPreferences(PianoMasterActivity.PREFS_NAME, Context.MODE_PRIVATE);
		// Falls back to the listen level when no level has been saved yet.
		setLevel(songId, prefs.getInt(PianoMasterActivity.PREFS_PARAM_LAST_PLAY_LEVEL, PianoMasterActivity.PLAY_LEVEL_LISTEN));
		
		for (int i = 0; i < mPlayLevelToggles.length; i++)
		{
			// Final copy of the loop index so each anonymous listener captures its own level
			// value.
			final int fi = i;
			mPlayLevelToggles[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					setLevel(songId, fi);
				}				
			});
		}

		final Button b = (Button)findViewById(R.id.btn_select_play_level);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each game level sends a wait flag, speed and note time; for example, the slower
				// level sends wait true, speed 0.5 and note time 300, against 1.0 and 200 for the
				// other game levels, while custom opens CustomPlayActivity with only the song id
				// and level.
				switch (mSelectedPlayLevel)
				{
				case PianoMasterActivity.PLAY_LEVEL_WAIT:
					Intent i0 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
					i0.putExtra(PianoMasterActivity.KEY_SONG_ID, songId);
					i0.putExtra(PianoMasterActivity.KEY_WAIT_KEY_PRESS, true);
					i0.putExtra(PianoMasterActivity.KEY_SONG_SPEED, 1.0d);
					i0.putExtra(PianoMasterActivity.KEY_NOTE_TIME, 200L);
					i0.putExtra(PianoMasterActivity.KEY_PLAY_LEVEL, PianoMasterActivity.PLAY_LEVEL_WAIT);
					startActivity(i0);
					break;
				case PianoMasterActivity.PLAY_LEVEL_NO_WAIT:
					Intent i1 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
					i1.putExtra(PianoMasterActivity.KEY_SONG_ID, songId);
					i1.putExtra(PianoMasterActivity.KEY_WAIT_KEY_PRESS, false);
					i1.putExtra(PianoMasterActivity.KEY_SONG_SPEED, 1.0d);
					i1.putExtra(PianoMasterActivity.KEY_NOTE_TIME, 200L);
					i1.putExtra(PianoMasterActivity.KEY_PLAY_LEVEL, PianoMasterActivity.PLAY_LEVEL_NO_WAIT);
					startActivity(i1);
					break;
				case PianoMasterActivity.PLAY_LEVEL_SLOWER:
					Intent i2 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
					i2.putExtra(PianoMasterActivity.KEY_SONG_ID, songId);
					i2.putExtra(PianoMasterActivity.KEY_WAIT_KEY_PRESS, true);
					i2.putExtra(PianoMasterActivity.KEY_SONG_SPEED, 0.5d);
					i2.putExtra(PianoMasterActivity.KEY_NOTE_TIME, 300L);
					i2.putExtra(PianoMasterActivity.KEY_PLAY_LEVEL, PianoMasterActivity.PLAY_LEVEL_SLOWER);
					startActivity(i2);
					break;
				case PianoMasterActivity.PLAY_LEVEL_LISTEN:
					Intent i3 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
					i3.putExtra(PianoMasterActivity.KEY_SONG_ID, songId);
					i3.putExtra(PianoMasterActivity.KEY_WAIT_KEY_PRESS, false);
					i3.putExtra(PianoMasterActivity.KEY_SONG_SPEED, 1.0d);
					i3.putExtra(PianoMasterActivity.KEY_NOTE_TIME, 200L);
					i3.putExtra(PianoMasterActivity.KEY_PLAY_LEVEL, PianoMasterActivity.PLAY_LEVEL_LISTEN);
					startActivity(i3);
					break;
				case PianoMasterActivity.PLAY_LEVEL_CUSTOM:
					Intent i4 = new Intent(PlayLevelSelectionActivity.this, CustomPlayActivity.class);
					i4.putExtra(PianoMasterActivity.KEY_SONG_ID, songId);
					i4.putExtra(PianoMasterActivity.KEY_PLAY_LEVEL, PianoMasterActivity.PLAY_LEVEL_CUSTOM);
					startActivity(i4);
					break;
				}
				// Update preferences
				SharedPreferences prefs = getSharedPreferences(PianoMasterActivity.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PianoMasterActivity.PREFS_PARAM_LAST_PLAY_LEVEL, mSelectedPlayLevel);
				editor.commit();
			}
		});
	}

	private void setLevel(int songId, int playLevel)
	{
		for (int i = 0; i < mPlayLevelToggles.length; i++)
		{
			// Clicking an already checked toggle flips it off, so resetting every toggle here puts
			// it back on and leaves only the chosen one checked.
			mPlayLevelToggles[i].setChecked(i == playLevel);
		}
		
		// Set the text
		switch (playLevel)
		{
		case PianoMasterActivity.PLAY_LEVEL_WAIT: ((TextView)findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_1_desc); break;
		case PianoMasterActivity.PLAY_LEVEL_NO_WAIT: ((TextView)findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_2_desc); break;
		case PianoMasterActivity.PLAY_LEVEL_SLOWER: ((TextView)findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_0_desc); break;
		case PianoMasterActivity.PLAY_LEVEL_LISTEN: ((TextView)findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_auto_desc); break;
		case PianoMasterActivity.PLAY_LEVEL_CUSTOM: ((TextView)findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_custom_desc); break;
		}
		
		if (playLevel == PianoMasterActivity.PLAY_LEVEL_LISTEN || playLevel == PianoMasterActivity.PLAY_LEVEL_CUSTOM)
		{
			// The auto and custom levels show no ratings
			findViewById(R.id.view_ratings).setVisibility(View.INVISIBLE);
		}
		else
		{
			// This TypedArray is recycled after the score panel is filled.
			final TypedArray ratingColors = getResources().obtainTypedArray(R.array.rating_color);

			// Update the scores
			DbAdapter db = new DbAdapter(getApplicationContext());
			db.open();
			// A null result means no score is stored for this song at this level.
			SavedScore s = db.getScore(songId, playLevel);
			if (s != null)
			{
				((TextView)findViewById(R.id.txtCurrentPoints)).setText(String.valueOf(s.getPoints()));
				((TextView)findViewById(R.id.txtCurrentPoints)).setTextColor(ratingColors.getColor(s.getRating(), 0));
				((TextView)findViewById(R.id.txtCurrentMaxCombo)).setText(String.valueOf(s.getMaxCombo()));
				((TextView)findViewById(R.id.txtCurrentMaxCombo)).setTextColor(ratingColors.getColor(s.getRating(), 0));
				((TextView)findViewById(R.id.txtCurrentRating)).setText(getResources().getStringArray(R.array.rating)[s.getRating()]);
				((TextView)findViewById(R.id.txtCurrentRating)).setTextColor(ratingColors.getColor(s.getRating(), 0));
			}
			else
			{
				((TextView)findViewById(R.id.txtCurrentPoints)).setText("-");
				((TextView)findViewById(R.id.txtCurrentPoints)).setTextColor(ratingColors.getColor(0, 0));
				((TextView)findViewById(R.id.txtCurrentMaxCombo)).setText("-");
				((TextView)findViewById(R.id.txtCurrentMaxCombo)).setTextColor(ratingColors.getColor(0, 0));
				((TextView)findViewById(R.id.txtCurrentRating)).setText("-");
				((TextView)findViewById(R.id.txtCurrentRating)).setTextColor(ratingColors.getColor(0, 0));
			}
			db.close();
			ratingColors.recycle();
			
			findViewById(R.id.view_ratings).setVisibility(View.VISIBLE);
		}
		// Assigned last so the start button launches whatever level the panel now shows.
		mSelectedPlayLevel = playLevel;
	}
}
