/*
 * Gates calls to the Flurry analytics library on a static flag that onStartSession reloads from
 * the extra-data preference; onEvent and onEndSession check that flag, so they do nothing until a
 * session start finds the preference allowed.
 */
package com.motorola.cmp.common;

import android.content.Context;

import com.motorola.cmp.preferences.DataManager;

public class FlurryAgent {
    private static boolean sEnabled;

    public static void onEvent(String event) {
        if (flurryEnabled())
            com.flurry.android.FlurryAgent.onEvent(event);
    }

    public static void onEndSession(Context context) {
        if (flurryEnabled())
            com.flurry.android.FlurryAgent.onEndSession(context);
    }

    public static void onStartSession(Context context, String apikey) {
        sEnabled = DataManager.prefsAllowExtraData(context);
        if (flurryEnabled())
            com.flurry.android.FlurryAgent.onStartSession(context, apikey);
    }

    public static boolean flurryEnabled() {
        return sEnabled;
    }
}
