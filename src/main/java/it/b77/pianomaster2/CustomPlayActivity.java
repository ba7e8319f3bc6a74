package it.b77.pianomaster2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class CustomPlayActivity extends PreferenceActivity {
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must match the name read back in the click listener, or the values edited on this screen
        // would not reach the game.
        getPreferenceManager().setSharedPreferencesName("PMPrefs");
        addPreferencesFromResource(R.xml.custom_play_settings);
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras with the song id; it is forwarded unchanged to
        // the game.
        final int songId = b.getInt("it.b77.pianomaster.song_id");
        
        final Preference startButton = findPreference("CustomPlayStart");
        startButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference arg0) {
				final SharedPreferences prefs = getSharedPreferences("PMPrefs",0);
            	final boolean waitKeyPress = prefs.getBoolean("CustomPlayWaitKeypress", true);
            	// List and text preferences store strings, so numbers are parsed here; a
            	// non-numeric stored value throws NumberFormatException.
            	final double songSpeed = Double.parseDouble(prefs.getString("CustomPlaySongSpeed", "1"));
            	final long noteTime = Long.parseLong(prefs.getString("CustomPlayNoteTime", "200"));
            	final int playHand = Integer.parseInt(prefs.getString("CustomPlayPlayHand", "0"));
            	final int transposition = Integer.parseInt(prefs.getString("CustomPlayTransposition", "0"));
            	final boolean playAccompainment = prefs.getBoolean("CustomPlayPlayAccompainment", true);
            	final Intent i = new Intent(CustomPlayActivity.this, GameActivity.class);
            	i.putExtra("it.b77.pianomaster.song_id", songId);
            	i.putExtra("it.b77.pianomaster.wait_key_press", waitKeyPress);
            	i.putExtra("it.b77.pianomaster.song_speed", songSpeed);
            	i.putExtra("it.b77.pianomaster.note_time", noteTime);
            	i.putExtra("it.b77.pianomaster.play_hand", playHand);
            	i.putExtra("it.b77.pianomaster.transposition", transposition);
            	i.putExtra("it.b77.pianomaster.play_accompainment", playAccompainment);
            	// Custom play always uses level 4, the last of the five per-level rating slots
            	// kept in the scores table.
            	i.putExtra("it.b77.pianomaster.play_level", PianoMasterActivity.PLAY_LEVEL_CUSTOM);
            	startActivity(i);
            	return(true);
			}
        });
	}
}
