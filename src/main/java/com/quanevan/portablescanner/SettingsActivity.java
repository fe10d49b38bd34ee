package com.quanevan.portablescanner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits pref_server_address and pref_use_beep in the default shared preferences, which
 * MainActivity reads on every start and on every scan.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
