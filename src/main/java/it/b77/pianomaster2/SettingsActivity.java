package it.b77.pianomaster2;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		final PreferenceManager pM = getPreferenceManager();
		// This must come before addPreferencesFromResource so the settings are read from and
		// written to "PMPrefs", the same file the play level screen uses.
		pM.setSharedPreferencesName(PianoMasterActivity.PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
