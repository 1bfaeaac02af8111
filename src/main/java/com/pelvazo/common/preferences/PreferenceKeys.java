/*
 * Holds the string keys under which credentials for two services and an automatic scrobbling flag
 * are stored in preferences.
 */
package com.pelvazo.common.preferences;

public class PreferenceKeys {

	public static final String PREFS_RADIOTIME_USER							= "radiotime_username";
	public static final String PREFS_RADIOTIME_PASS							= "radiotime_password";
	
	public static final String PREFS_LAST_FM_USER       					= "last_fm_username";
	public static final String PREFS_LAST_FM_PASS       					= "last_fm_pass";
	public static final String PREFS_LAST_FM_AUTO_SCROBBLE					= "last_fm_scrobble";
	
}
