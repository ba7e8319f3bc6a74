/*
 * Shows the custom play settings, stored in the shared preferences file named by
 * PianoMasterActivity.PREFS_NAME. When the start entry is clicked, it reads those settings back
 * and converts the string-valued ones to numbers. It then launches GameActivity with them as
 * intent extras, together with the song id it was given and the custom play level.
 */
package it.b77.pianomaster2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class CustomPlayActivity extends PreferenceActivity {
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The file name must be set before the preferences are inflated, so that the screen edits
        // the same file the click handler reads later.
        getPreferenceManager().setSharedPreferencesName(PianoMasterActivity.PREFS_NAME);
        addPreferencesFromResource(R.xml.custom_play_settings);
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras with the song id. The id is kept final so the
        // click listener can capture it.
        final int songId = b.getInt(PianoMasterActivity.KEY_SONG_ID);
        
        final Preference startButton = findPreference("CustomPlayStart");
        startButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences prefs = getSharedPreferences(PianoMasterActivity.PREFS_NAME, Context.MODE_PRIVATE);
            	final boolean waitKeyPress = prefs.getBoolean(PianoMasterActivity.CUSTOM_PLAY_PREF_WAIT_KEYPRESS, true);
            	// These settings are stored as strings and parsed here. A stored value that is not
            	// a number makes the parse throw, and the defaults apply only when a key is
            	// absent.
            	final double songSpeed = Double.parseDouble(prefs.getString(PianoMasterActivity.CUSTOM_PLAY_PREF_SONG_SPEED, "1"));
            	final long noteTime = Long.parseLong(prefs.getString(PianoMasterActivity.CUSTOM_PLAY_PREF_NOTE_TIME, "200"));
            	final int playHand = Integer.parseInt(prefs.getString(PianoMasterActivity.CUSTOM_PLAY_PREF_HAND, "0"));
            	final int transposition = Integer.parseInt(prefs.getString(PianoMasterActivity.CUSTOM_PLAY_PREF_TRANSPOSITION, "0"));
            	final boolean playAccompainment = prefs.getBoolean(PianoMasterActivity.CUSTOM_PLAY_PREF_ACCOMPAINMENT, true);
            	final Intent i = new Intent(CustomPlayActivity.this, GameActivity.class);
            	i.putExtra(PianoMasterActivity.KEY_SONG_ID, songId);
            	i.putExtra(PianoMasterActivity.KEY_WAIT_KEY_PRESS, waitKeyPress);
            	i.putExtra(PianoMasterActivity.KEY_SONG_SPEED, songSpeed);
            	i.putExtra(PianoMasterActivity.KEY_NOTE_TIME, noteTime);
            	i.putExtra(PianoMasterActivity.KEY_PLAY_HAND, playHand);
            	i.putExtra(PianoMasterActivity.KEY_TRANSPOSITION, transposition);
            	i.putExtra(PianoMasterActivity.KEY_PLAY_ACCOMPAINMENT, playAccompainment);
            	i.putExtra(PianoMasterActivity.KEY_PLAY_LEVEL, PianoMasterActivity.PLAY_LEVEL_CUSTOM);
            	startActivity(i);
            	// Returning true marks the click as handled.
            	return(true);
			}
        });
	}
}
