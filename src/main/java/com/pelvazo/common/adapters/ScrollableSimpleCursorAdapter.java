/*
 * Adds fast-scroll support to a SimpleCursorAdapter. Each row's letter comes from the first column
 * in the from mapping, and the fast scroller turns on at 25 or more rows.
 */
package com.pelvazo.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.pelvazo.common.StringUtils;
import com.motorola.cmp.views.FastScrollView;

public abstract class ScrollableSimpleCursorAdapter extends SimpleCursorAdapter implements FastScrollView.FastScrollableAdapter{
	
	private static final int FAST_SCROLL_ITEMS_COUNT = 25;
	private String mCol;
	private Context mContext;

	public ScrollableSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// from must hold at least one column name; the first one is the column read for letters.
		mCol = from[0];
		mContext = context;
	}
	
	protected Context getContext(){
		return mContext;
	}
	
	public boolean supportsAlphaJumping(){return false;}
	public int getTopOffset(){return 0;}
	public boolean useFastScroller(){
		return getCount() >= FAST_SCROLL_ITEMS_COUNT;
	}

	protected abstract String getFastScrollPrefixes();

	public char getFirstLetter(int position){
		Cursor cursor = (Cursor) getItem(position);
		// Without a usable cursor the letter defaults to 'A'.
		if (cursor != null && !cursor.isClosed())
			return  StringUtils.getFastScrollLetter(cursor.getString(cursor.getColumnIndexOrThrow(mCol)), getFastScrollPrefixes());
		else 
			return 'A';
	}

	public int getAlphaIndex(char letterCode) {
		return 0;
	}
}
