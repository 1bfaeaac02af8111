/*
 * Defines the keys of the shared preferences file and shows the main settings screen. On resume it
 * registers for FM region changes, starts a sleep-timer summary refresh that reschedules itself,
 * and updates the lyrics and FM summaries; onPause removes the listener and any pending refresh.
 * The FM entry is removed unless the FM type is internal, and the downloads entry is disabled when
 * there is no merchant session. invalidateLyricsDisplaySummary is static so other preference
 * screens can update the same summary.
 */
package com.motorola.cmp.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FMType;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Language;
import com.motorola.cmp.common.LanguageServer;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.activity.MyDownloadsActivity;
import com.motorola.cmp.fm.FMRegion;

public class MainPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Name of the shared preferences file that the screens in this package bind to.
	 */
	public static final String PREFS_NAME = "PelvaZoPrefsFile";
	public static final String PREFS_FIRST_RUN = "first_run";
	public static final String PREFS_WIKI_USERNAME = "wikiuser";
	public static final String PREFS_WIKI_PASSWORD = "wikipass";
    public static final String PREFS_READ_MESSAGES = "read_msgs";
    public static final String PREFS_HEADPHONE_ENABLED = "headphone_button";
    public static final String PREFS_SEND_STACK_TRACES = "auto_send_stack_trace";
    public static final String PREFS_REPEAT = "repeat";
    public static final String PREFS_AUTO_RESCAN = "autorescan";
    
    // lyrics flags
    public static final String PREFS_LYRICS_ENABLED = "lyrics_enabled";
    public static final String PREFS_AUTO_HIDE_NO_LYRICS = "hide_no_lyrics";
    
    public static final String PREFS_SHOW_TWEET = "show_tweet";
    
    public static final String PREFS_SLEEP_WHEN = "sleep_when";
    public static final String PREFS_SLEEP_SELECTION = "sleep_selection";
    
    public static final String PREFS_TEMP_USER_ID = "tempuserid";
    
    public static final String KEY_LOAD_SOCIAL_PREFS = "load_social_prefs";

    // used during last.fm setup
    public static final String PREFS_LAST_FM_USER = "last_fm_username";
    public static final String PREFS_LAST_FM_PASS = "last_fm_pass";
    
    /** Boolean to know if user has opted in to auto scrobbling */
    public static final String PREFS_LAST_FM_AUTO_SCROBBLE = "last_fm_scrobble";
    public static final String PREFS_LAST_KNOWN_LOCATION_LATITUDE = "last_location_lat";
    public static final String PREFS_LAST_KNOWN_LOCATION_LONGITUDE = "last_location_lng";
    /**
     * Float.MAX_VALUE marks a coordinate that has never been stored, because it is not a valid
     * latitude or longitude.
     */
    public static final float PREFS_LAST_KNOWN_LATITUDE_MISSING = Float.MAX_VALUE;
    public static final float PREFS_LAST_KNOWN_LONGITUDE_MISSING = Float.MAX_VALUE;
    
    /** Boolean to show/hide warning on -mobile data- only. Wifi is excluded from this */
    public static final String PREFS_ENABLE_DATA_WARNINGS = "enable_data_warnings";
    public static final String PREFS_SHOW_INITIAL_DATA_WARNING = "show_initial_data_warning";
    
    /** Boolean to enable/disable use of mobile data for song data */
    public static final String PREFS_SONG_DATA_ENABLED = "song_data_enabled";
    
    /** Boolean to enable/disable automatic album art downloads */
    public static final String PREFS_AUTO_FETCH_ART = "auto_fetch_album_art";
    
    /** Boolean to restrict downloads to Wi-Fi only */
    public static final String PREFS_WIFI_ONLY_DOWNLOAD = "wifi_download_only";

    /** FM Radio audio volume */
    public static final String PREFS_FM_AUDIO_VOLUME = "fm_audio_volume";
    
    private final Handler mHandler = new Handler();
    /**
     * A change of any key reported through FMRegion refreshes the FM summary.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mFmRadioRegionSettingsChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			invalidateFmRadioSummary();
		}
	};
	 
	private SleepTimerPreference mSleepPref;
    
    // refreshes the sleep timer summary and reschedules itself for the next minute boundary
    private final Runnable mInvalidateSleepPref = new Runnable() {
        @Override
		public void run() {
            // A positive return is the time left on the timer and schedules another run; any other
            // value stops the loop. Any earlier post is removed first, so at most one refresh is
            // pending. The next run lands on a minute boundary: with 150000 ms left, 150000 %
            // 60000 = 30000, so it runs in 30 s; an exact multiple such as 120000 gives 0 and
            // waits a full minute.
            final long next = mSleepPref.invalidateSummary();
            mHandler.removeCallbacks(this);
            if (next > 0) {
                long display_next = next % DateUtils.MINUTE_IN_MILLIS;
                if (display_next == 0) {
                	display_next = DateUtils.MINUTE_IN_MILLIS;
                }
                mHandler.postDelayed(this, display_next);
            }
        }
    };
    
    private FmRadioDialogPreference mFmRadioDialogPref;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
        addPreferencesFromResource(R.xml.preferences_blur);
        
        mSleepPref = (SleepTimerPreference) getPreferenceScreen().findPreference("sleep_timer");
        mFmRadioDialogPref = (FmRadioDialogPreference) getPreferenceScreen().findPreference("fm_radio_dlg_pref");
        // The entry is looked up before it is removed, so mFmRadioDialogPref keeps a reference
        // that invalidateFmRadioSummary uses even when the entry is not shown.
        if (AppConfigSettings.FM_TYPE != FMType.INTERNAL_FM) {
        	getPreferenceScreen().removePreference(mFmRadioDialogPref);
        }
        // disable the my downloads option if disabled by configuration
        if (AppConfigSettings.getNewMerchantSession(this) == null) {
        	getPreferenceScreen().findPreference("my_downloads").setEnabled(false);
        }
        // Only the sleep timer is routed to onPreferenceChange.
        mSleepPref.setOnPreferenceChangeListener(this);
	}

	@Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        FlurryAgent.onEvent("preferences opened");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        FMRegion.unregisterListener(this, mFmRadioRegionSettingsChangedListener);
        // Stops the refresh loop while the screen is hidden.
        mHandler.removeCallbacks(mInvalidateSleepPref);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        FMRegion.registerListener(this, mFmRadioRegionSettingsChangedListener);
        // Calling run directly draws the current sleep summary and starts the loop.
        mInvalidateSleepPref.run();
        invalidateLyricsDisplaySummary();
        invalidateFmRadioSummary();
    }
    
    /**
     * Sets up the initial preference defaults.
     */
    public static void setupDefaults(Context context) {
        // Writes these fixed values every time it is called, replacing any values already stored
        // for these keys.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        
        editor.putBoolean(PREFS_SEND_STACK_TRACES, true);
        editor.putBoolean(PREFS_LYRICS_ENABLED, true);
        editor.putBoolean(PREFS_AUTO_HIDE_NO_LYRICS, false);

        editor.putBoolean(PREFS_HEADPHONE_ENABLED, true);
        editor.putBoolean(PREFS_ENABLE_DATA_WARNINGS, AppConfigSettings.getShowDataWarningsDefault());
        editor.putBoolean(PREFS_SONG_DATA_ENABLED, true);
        
        editor.commit();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // Downloads opens its own activity and About shows a dialog with the build label and full
        // text; the default handling still runs afterwards for every key.
        if ("my_downloads".equals(key)) {
        	Intent i = new Intent(this, MyDownloadsActivity.class);
            startActivity(i);
        } else if ("about_cmp".equals(key)) {
	        new AlertDialog.Builder(this)
            .setTitle(R.string.about)
            .setPositiveButton(R.string.already_accepted, null)
            .setMessage("CMP_LATAM_InternalFM_1.2.102" + "\n\n" + getString(R.string.about_cmp_full)).show();
        }
        
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    private void invalidateLyricsDisplaySummary() {
        // Lyrics count as enabled when the key has never been stored.
        boolean isEnabled = getSharedPreferences(PREFS_NAME, 0).getBoolean(PREFS_LYRICS_ENABLED, true);
        invalidateLyricsDisplaySummary(this, isEnabled, LanguageServer.getDefaultLanguage(this));
    }
    
    public static void invalidateLyricsDisplaySummary(PreferenceActivity activity, boolean isEnabled, Language lang) {
    	// Does nothing when the screen has no display_lyrics_screen entry. The summary is Off when
    	// lyrics are disabled. It shows the language description when the language has both a
    	// non-empty code and a non-empty description, and On otherwise, including when the
    	// language is null.
    	Preference display_screen = activity.getPreferenceScreen().findPreference("display_lyrics_screen");
    	if (display_screen != null) {
    		String lang_code = null;
    		String lang_desc = null;
    		if (lang != null) {
    			lang_code = lang.languageCode;
    			lang_desc = lang.languageDescription;
    		} 

    		if (!isEnabled) {
    			display_screen.setSummary(R.string.off);
    		}
    		else {
    			if (StringUtilsExtended.hasChars(lang_code) && StringUtilsExtended.hasChars(lang_desc)) {
    				display_screen.setSummary(lang_desc);
    			} else {  
    				display_screen.setSummary(R.string.on);
    			}
    		}
    		// Redraws the list so the new summary appears at once.
    		activity.getListView().invalidateViews();
    	}
    }
    
	private void invalidateFmRadioSummary() {
		mFmRadioDialogPref.setSummary(FMRegion.getSavedRegion(this));
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A sleep timer change restarts the summary refresh at once; returning true lets every
		// change be saved.
		if (mSleepPref.equals(preference)) {
			mInvalidateSleepPref.run();
		}
		return true;
	}

}
