package com.motorola.cmp.common;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

/**
 * The shared helpers of com.pelvazo.common.AndroidUtils plus storage and operator checks.
 */
public class AndroidUtils extends com.pelvazo.common.AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * True when the external storage is mounted; a read-only mount counts only when write access
     * is not required.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return !requireWriteAccess || Environment.getExternalStorageDirectory().canWrite();
        }
        return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True while the storage is shared over USB or being checked, so it will come back. */
    public static boolean isStorageBusy() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_SHARED.equals(state) || Environment.MEDIA_CHECKING.equals(state);
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** The SIM's MCC+MNC, or "" when there is none. */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String oper = tm == null ? null : tm.getSimOperator();
        return oper == null ? "" : oper;
    }

    /** The mobile country code of the current network, or "" when unknown. */
    public static String getMCC(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String oper = tm == null ? null : tm.getNetworkOperator();
        return oper != null && oper.length() >= 3 ? oper.substring(0, 3) : "";
    }
}
