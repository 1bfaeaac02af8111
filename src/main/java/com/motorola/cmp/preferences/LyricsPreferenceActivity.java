/*
 * Shows the lyrics settings from the shared preferences file, records an analytics event each time
 * lyrics are turned off, and opens a language picker when the language entry is tapped. When the
 * picker returns, whatever its result, the language entry refreshes its summary.
 */
package com.motorola.cmp.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.activity.LanguageSelectionActivity;

public class LyricsPreferenceActivity extends PreferenceActivity {

	/**
	 * Request code that onActivityResult matches to recognise the picker's return.
	 */
	private static final int REQUEST_LANGUAGE = 2;
	
	private final Preference.OnPreferenceChangeListener mLyricDisplayChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The new value arrives as a Boolean; returning true always lets the change be stored.
			boolean enabled = (Boolean) newValue;

			if (!enabled) {
				FlurryAgent.onEvent("lyrics disabled");
			}
			return true;
	       }
	    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPreferenceManager().setSharedPreferencesName(MainPreferencesActivity.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences_lyrics);

		getPreferenceScreen().findPreference(MainPreferencesActivity.PREFS_LYRICS_ENABLED)
				.setOnPreferenceChangeListener(mLyricDisplayChangeListener);
	}
	
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // The picker is started for a result, and the default handling still runs after it for
        // every key.
        if ("language".equals(key)) {
        	Intent i = new Intent(this, LanguageSelectionActivity.class);
            startActivityForResult(i, REQUEST_LANGUAGE);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == REQUEST_LANGUAGE) {
    		// refresh the summary whatever the result code
    		LyricLanguagePreference pref = (LyricLanguagePreference) findPreference("language");
    		// Assumes the language entry is a LyricLanguagePreference, since the result is cast to
    		// that type.
    		pref.invalidateSummary();
    	}
    }
}
