/*
 * Shows the data-usage settings from the shared preferences file. It disables the Wi-Fi-only
 * download option when AppConfigSettings returns no merchant session, and it reports every change
 * of that option to the downloader service.
 */
package com.motorola.cmp.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.service.PelvaZoDownloader;

public class DataUsagePreferenceActivity extends PreferenceActivity {
	
	/**
	 * Starts the downloader service with the new Wi-Fi-only value under the action
	 * wifi_requirement_changed; returning true lets the preference save the value.
	 */
	private final Preference.OnPreferenceChangeListener mWifiSettingsChangedListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final Intent intent = new Intent(DataUsagePreferenceActivity.this, PelvaZoDownloader.class);
	        intent.setAction("wifi_requirement_changed");
	        intent.putExtra("wifi_required", ((Boolean) newValue).booleanValue());
	        startService(intent);
	        return true;
		}
	};
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before addPreferencesFromResource so the inflated preferences use the shared
		// file.
		getPreferenceManager().setSharedPreferencesName(MainPreferencesActivity.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences_datausage);
		
		// disable the WiFi only download option if disabled by configuration
		if (AppConfigSettings.getNewMerchantSession(this) == null) {
			getPreferenceScreen().findPreference(MainPreferencesActivity.PREFS_WIFI_ONLY_DOWNLOAD).setEnabled(false);
		}
		getPreferenceScreen()
				.findPreference(MainPreferencesActivity.PREFS_WIFI_ONLY_DOWNLOAD)
				.setOnPreferenceChangeListener(mWifiSettingsChangedListener);
	}
}
