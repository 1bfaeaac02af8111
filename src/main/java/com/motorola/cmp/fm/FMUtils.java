package com.motorola.cmp.fm;

import android.content.Context;

public class FMUtils {

    /** "88.1 MHz" for 88100 kHz (two decimals in 50 kHz regions); empty when there is no frequency. */
    public static String formatFrequency(Context context, int freq) {
        if (freq <= 0) {
            return "";
        }
        String format = FMSettings.getDefaultInstance(context).getStep() % 100 != 0 ? "%.2f MHz" : "%.1f MHz";
        return String.format(format, freq / 1000f);
    }

    /** The channel of the saved region's band nearest to freq. */
    public static int nearestValidFreq(Context context, int freq) {
        FMSettings settings = FMSettings.getDefaultInstance(context);
        int min = settings.getMinFreq();
        int step = settings.getStep();
        freq = Math.max(min, Math.min(settings.getMaxFreq(), freq));
        return min + (freq - min + step / 2) / step * step;
    }
}
