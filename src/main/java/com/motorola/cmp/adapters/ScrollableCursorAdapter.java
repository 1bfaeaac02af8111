/*
 * Abstract base for cursor adapters shown in a FastScrollView: subclasses supply the row views.
 * For the first-letter query, it reads a configured column from the cursor at the requested
 * position and passes that value through StringUtilsExtended.getFastScrollLetter.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.views.FastScrollView;

/**
 * Generic cursor adapter that implements fastscroll
 *
 */
public abstract class ScrollableCursorAdapter extends CursorAdapter implements FastScrollView.FastScrollableAdapter {

    /**
     * This is the column getFirstLetter reads, and only the four-argument constructor sets it.
     */
    private String mCol;
    private Context mContext;
    
    public ScrollableCursorAdapter(Context context, Cursor c, boolean autoRequery, String filter_colum) {
        super(context, c, autoRequery);
        mCol = filter_colum;
        mContext = context;
    }
    
    /**
     * This constructor leaves the column and the context unset, and getFirstLetter depends on
     * both.
     */
    public ScrollableCursorAdapter(Context context, Cursor c) {
        super(context, c);
    }
    
    @Override
    public int getAlphaIndex(char letter) {
        return 0;
    }

    @Override
    public char getFirstLetter(int pos) {
        // CursorAdapter.getItem moves the adapter's own cursor to pos and returns it, or returns
        // null when there is no valid cursor, in which case 'A' is returned.
        Cursor c = (Cursor)getItem(pos);
        if (c != null) {
            return StringUtilsExtended.getFastScrollLetter(mContext, c.getString(c.getColumnIndexOrThrow(mCol)));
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
        // 25 or more rows turn the scroller on.
        return getCount() >= 25;
    }

}
