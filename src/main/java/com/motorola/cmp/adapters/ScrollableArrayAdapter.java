/*
 * Lets a plain array of items back a FastScrollView, taking each item's fast-scroll letter from
 * the first character of its toString text.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.motorola.cmp.views.FastScrollView;

/**
 * generic array adapter that implements fast scroller interface
 *
 */
public class ScrollableArrayAdapter<T> extends ArrayAdapter implements FastScrollView.FastScrollableAdapter {

    public ScrollableArrayAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public int getAlphaIndex(char letter) {
        return 0;
    }

    @Override
    public char getFirstLetter(int pos) {
        // An item whose toString is empty makes charAt(0) throw StringIndexOutOfBoundsException.
        return getItem(pos).toString().charAt(0);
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
        // The scroller turns on only above 25 items, while the cursor adapters here use 25 or
        // more.
        return getCount() > 25;
    }
}
