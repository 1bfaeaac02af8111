/*
 * Offers static checks of network, call and airplane state, dp-to-pixel conversion, and bitmap
 * decoding that can read the image size first to pick a sample size before the real decode.
 */
package com.pelvazo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvazo.common.util.BitmapUtil;

import java.io.FileDescriptor;

/**
 * Small static helpers around the platform: network, phone state, screen density, bitmap decoding.
 */
public class AndroidUtils {

    /**
     * Protected, so only subclasses and this package can create an instance.
     */
    protected AndroidUtils() {
    }

    public static int getAPINumber() {
        return Build.VERSION.SDK_INT;
    }

    /** Converts density-independent pixels to screen pixels, rounded. */
    public static int getScaledPixels(Context context, int dip) {
        // Adding 0.5 before truncation rounds the result: 3 dp at density 1.5 is 4.5, and adding
        // 0.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isWifiActive(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // False with no active network, with a connection still being set up, or with any network
        // type other than Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    protected static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as being in a call.
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static boolean isAirplaneModeEnabled(Context context) {
        // Reads the airplane flag from system settings, with 0 when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Null-safe equals. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static BitmapFactory.Options getBitmapOptionsDecode() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Four bytes per pixel, with alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /** Sets inSampleSize from the bounds of an inJustDecodeBounds pass (BitmapUtil's rule). */
    public static void calcBitmapSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        BitmapUtil.calcSampleSize(options, reqWidth, reqHeight);
    }

    /** Decodes the image, scaled down towards width x height when both are positive. */
    public static Bitmap decodeFileDescriptor(FileDescriptor fd, int width, int height) {
        BitmapFactory.Options options = getBitmapOptionsDecode();
        if (width > 0 && height > 0) {
            // The first pass reads only the size into outWidth and outHeight and allocates no
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            calcBitmapSampleSize(options, width, height);
            // Must be reset, or the second decode would also return no bitmap.
            options.inJustDecodeBounds = false;
        }
        // Without a positive width and height, the image is decoded at full size.
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
}
