/* Stands in for the phone's FM audio-manager wrapper (com.motorola.android.amwrapper), which no
 * registry serves: on the phone it routes the tuner's audio to the headset around an FM session.
 * Off the phone there is no tuner audio to route, so it only logs the calls. */
package com.motorola.android.amwrapper;

import android.content.Context;
import android.util.Log;

public class amwrapper {
    private static final String TAG = "amwrapper";

    public void setupAM(Context context) {
        Log.d(TAG, "FM audio path set up for " + context.getPackageName());
    }

    public void cleanupAM() {
        Log.d(TAG, "FM audio path released");
    }
}
