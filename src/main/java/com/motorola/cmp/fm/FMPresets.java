package com.motorola.cmp.fm;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.cmp.common.model.FMStation;

import java.util.ArrayList;
import java.util.List;

/**
 * The ten FM preset slots, kept in their own preferences file. Indexes are 0-based; a station's
 * preset_slot is its index + 1. Only the frequency is stored.
 */
public class FMPresets {
    public static final int SLOTS = 10;
    private static final String PREFS_NAME = "FMPresets";
    private static final String KEY_PRESET = "preset_freq_";

    private final SharedPreferences mPrefs;

    private FMPresets(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static FMPresets getInstance(Context context) {
        return new FMPresets(context);
    }

    /** The station in slot idx, or null for an empty slot or an index outside 0-9. */
    public FMStation get(int idx) {
        if (idx < 0 || idx >= SLOTS) {
            return null;
        }
        int freq = mPrefs.getInt(KEY_PRESET + idx, -1);
        if (freq <= 0) {
            return null;
        }
        FMStation station = new FMStation(freq);
        station.preset_slot = idx + 1;
        return station;
    }

    /** The stored presets in slot order (empty when there are none). */
    public FMStation[] getAll() {
        List<FMStation> all = new ArrayList<FMStation>();
        for (int i = 0; i < SLOTS; i++) {
            FMStation station = get(i);
            if (station != null) {
                all.add(station);
            }
        }
        return all.toArray(new FMStation[all.size()]);
    }

    public int getCount() {
        return getAll().length;
    }

    /** Stores the station in slot idx and returns it as stored, with its preset_slot. */
    public FMStation put(int idx, FMStation station) {
        mPrefs.edit().putInt(KEY_PRESET + idx, station.freq).commit();
        FMStation stored = station.clone();
        stored.preset_slot = idx + 1;
        return stored;
    }

    public void delete(int idx) {
        mPrefs.edit().remove(KEY_PRESET + idx).commit();
    }

    public void clearPresets() {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = 0; i < SLOTS; i++) {
            editor.remove(KEY_PRESET + i);
        }
        editor.commit();
    }
}
