/*
 * Adds fast-scroll support to a CursorAdapter. Each row's letter comes from the named column of
 * the cursor positioned at that row, and the fast scroller turns on at 25 or more rows.
 */
package com.pelvazo.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.pelvazo.common.StringUtils;
import com.motorola.cmp.views.FastScrollView;

public abstract class ScrollableCursorAdapter extends CursorAdapter implements FastScrollView.FastScrollableAdapter{
	
	private static final int FAST_SCROLL_ITEMS_COUNT = 25;
	private String mCol;
	private Context mContext;
	
	/**
	 * Scrollable cursor adapter.
	 * @param c
	 * @param autorequery Should query again
	 * @param firstColName First column name.
	 */
	public ScrollableCursorAdapter(Context context, Cursor c, boolean autorequery, String firstColName) {
		super(context, c, autorequery);
		mCol = firstColName;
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
		// CursorAdapter's getItem moves the cursor to that row and returns it, so the column is
		// read for that row alone.
		Cursor cursor = (Cursor) getItem(position);
		// A null or closed cursor gives 'A' without reading. A column name the cursor lacks makes
		// getColumnIndexOrThrow throw IllegalArgumentException.
		if (cursor != null && !cursor.isClosed())
			return  StringUtils.getFastScrollLetter(cursor.getString(cursor.getColumnIndexOrThrow(mCol)), getFastScrollPrefixes());
		else 
			return 'A';
	}
	
	public int getAlphaIndex(char letterCode) {
		return 0;
	}
}
