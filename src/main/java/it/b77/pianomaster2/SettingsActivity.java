/*
 * Shows the settings screen from the settings XML and keeps its values in the preferences file
 * named by PREFS_NAME.
 */
package it.b77.pianomaster2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Has to run before addPreferencesFromResource, or the preferences would bind to the
		// default file.
		getPreferenceManager().setSharedPreferencesName(PianoMasterActivity.PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
