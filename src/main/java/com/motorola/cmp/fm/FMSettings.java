package com.motorola.cmp.fm;

import android.content.Context;

/**
 * The band of the saved FM region. Values are read from the region at each call, so they follow a
 * change of region. Frequencies are in kHz.
 */
public class FMSettings {
    private final Context mContext;

    private FMSettings(Context context) {
        mContext = context;
    }

    public static FMSettings getDefaultInstance(Context context) {
        return new FMSettings(context);
    }

    private int[] band() {
        return FMRegion.getBand(FMRegion.getSavedRegionIndex(mContext));
    }

    /** The band code passed to the FM radio service. */
    public int getBand() {
        return band()[0];
    }

    public int getMinFreq() {
        return band()[1];
    }

    public int getMaxFreq() {
        return band()[2];
    }

    public int getStep() {
        return band()[3];
    }
}
