// Stand-in for the Flurry Analytics Android SDK (com.flurry.android.FlurryAgent), the outside
// library that com.motorola.cmp.common.FlurryAgent forwards to. It has the three static calls the
// app makes; with no analytics server here it only logs them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end");
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }
}
