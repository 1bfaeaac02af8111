/*
 * Shows lyric lines as strings and decides which lines can be selected: the first line never, and
 * the others only when timing data exists.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * adapter that displays shoutcast lyrics
 *
 */
public class ShoutcastLyricAdapter extends ArrayAdapter<String> {
    
    // selected line
    private int mSelected = -1;
    
    // does timing data exist for lines?
    private boolean mHasTiming;
    
    /**
     * The objects array is cast to String[], so any other array type throws ClassCastException
     * here.
     */
    public ShoutcastLyricAdapter(Context context, int resource, int textViewResourceId, Object[] objects, boolean has_timing) {
        super(context, resource, textViewResourceId, (String[])objects);
        mHasTiming = has_timing;
    }
    
    /**
     * This stores the index only and notifies no observers.
     */
    public void setSelected(int pos) {
        mSelected = pos;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return ((position == 0) ? false : mHasTiming);
    }
}
