package com.motorola.cmp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.AppConfigSettings;

public class DataManager {
	
	/**
	   Returns <code>true</code> if user has enabled extra data while not
	   on Wi-Fi. Should only be used if data usage is relavant. If there 
	   is an active Wi-Fi connection it will automatically return <code>true</code>. 
	 */
	public final static boolean songDataEnabled(Context context) {
		// if there is Wi-Fi then automatically return that extra data is allowed
		if (AndroidUtils.isWifiActive(context)) return true;
		return prefsAllowExtraData(context);
	}
	
	/**
	 * Returns <code>true</code> if user should be presented with a warning about data 
	 * charges.  Should only be used if data usage is relavant.  If there is an active 
	 * Wi-Fi connection it will automatically return <code>false</code>.
	 */
	public final static boolean shouldShowDataWarning(Context context) {
		// if there is Wi-Fi then no warning is needed
		if (AndroidUtils.isWifiActive(context)) return false;
		
		// otherwise check settings
        final SharedPreferences prefs = context.getSharedPreferences(MainPreferencesActivity.PREFS_NAME, 0);
        return prefs.getBoolean(MainPreferencesActivity.PREFS_ENABLE_DATA_WARNINGS, AppConfigSettings.getShowDataWarningsDefault());
    }
	
	/**
	 * Returns <code>true</code> if user has enabled extra data
	 */
	public final static boolean prefsAllowExtraData(Context context) {
		return context.getSharedPreferences(MainPreferencesActivity.PREFS_NAME, 0)
				.getBoolean(MainPreferencesActivity.PREFS_SONG_DATA_ENABLED, true);
	}
}
