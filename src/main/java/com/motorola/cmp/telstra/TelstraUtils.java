/*
 * Telstra-specific helpers: a SIM-operator check, two portal URIs, and a broadcast that asks a
 * Foxtel receiver to tune to a named channel.
 */
package com.motorola.cmp.telstra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.motorola.cmp.common.AndroidUtils;

import java.net.URLEncoder;

public class TelstraUtils {

    /**
     * Compared for exact string equality with the SIM operator code.
     */
    public static final String TELSTRA_MCC_MNC = "50501"; 
    
    public static final Uri TELSTRA_URI = Uri.parse("http://portal.example/redirect?target=tv-tsm");
    
    public static final Uri BIG_POND_MUSIC_VIDEOS_URI = Uri.parse("http://portal.example/redirect?target=3gmusicvideos");

    public static boolean isTelstraEnabled (Context ctx) {
        String oper = AndroidUtils.getSimOperator(ctx);
        Log.i("PelvaZo", "Operator: " + oper);
        // Calling equals on the constant means a null operator string simply returns false.
        return TELSTRA_MCC_MNC.equals(oper); 
    }
    
    public static void launchFoxtelChannel (Context ctx, String name) {
        try {
            Intent oIntent = new Intent("com.telstra.products.foxtel.rmc");
            // The name is URL-encoded as UTF-8 and spliced into a fixed parameter string; for
            // example, "Channel V" becomes "Channel+V".
            String dest = "stz:01;Ai;Hoff;Clistener;TDestination=" + URLEncoder.encode(name, "UTF-8") + ";NCNAME";
            oIntent.putExtra("param", dest);
            com.motorola.cmp.common.Log.d("PelvaZo", "Launching channel: " + dest);
            // This is sent as a broadcast, so if no receiver is installed nothing happens.
            ctx.sendBroadcast(oIntent);
        } catch (Exception e) {
        }
    }
}
