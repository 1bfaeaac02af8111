/*
 * A SimpleCursorAdapter that can feed a FastScrollView, taking each row's fast-scroll letter from
 * the first mapped column through StringUtilsExtended.getFastScrollLetter.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.views.FastScrollView;

/**
 * Generic simple cursor adapter that implements fastscroll
 *
 */
public class ScrollableSimpleCursorAdapter extends SimpleCursorAdapter implements FastScrollView.FastScrollableAdapter {

    private String mCol;
    private Context mContext;

    public ScrollableSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        // The first entry of from is the column read for fast-scroll letters, so an empty from
        // array throws here.
        mCol = from[0];
        mContext = context;
    }

    @Override
    public int getAlphaIndex(char letter) {
        return 0;
    }

    @Override
    public char getFirstLetter(int pos) {
        // getItem moves the adapter's own cursor to pos and returns it, or returns null when there
        // is no valid cursor, in which case 'A' is used.
        Cursor c = (Cursor) getItem(pos);
        if (c != null) {
            return StringUtilsExtended.getFastScrollLetter(mContext,
                    c.getString(c.getColumnIndexOrThrow(mCol)));
        }
        return 'A';
    }

    @Override
    public int getTopOffset() {
        return 0;
    }

    @Override
    public boolean supportsAlphaJumping() {
        return false;
    }

    @Override
    public boolean useFastScroller() {
        // The scroller turns on at 25 rows or more: 24 gives false and 25 gives true.
        return getCount() >= 25;
    }

}
