package com.fenretix.apps.downloadmanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.downloadmanager.R;

/**
 * Settings screen for the keys Main reads: opt_maximumdownloads, opt_buffersize,
 * opt_notifications, opt_confirmexit and opt_downloadmode.
 */
public class Options extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values land in the default shared preferences, which Main reads again when it resumes.
		addPreferencesFromResource(R.xml.options);
	}
}
