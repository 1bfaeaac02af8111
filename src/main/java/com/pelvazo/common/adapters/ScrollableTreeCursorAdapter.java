/*
 * Adds fast-scroll support to a CursorTreeAdapter for its groups only. Positions given to the fast
 * scroller are group positions, letters come from the named column of each group's row, and the
 * scroller turns on at 25 or more groups.
 */
package com.pelvazo.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorTreeAdapter;

import com.pelvazo.common.StringUtils;
import com.motorola.cmp.views.FastScrollView;

public abstract class ScrollableTreeCursorAdapter extends CursorTreeAdapter implements FastScrollView.FastScrollableAdapter{
	
	private static final int FAST_SCROLL_ITEMS_COUNT = 25;
	private String mCol;
	private Context mContext;

	/**
	 * Scrollable tree cursor adapter.
	 * @param c
	 * @param autorequery Should query again
	 * @param firstColName First column name.
	 */
	public ScrollableTreeCursorAdapter(Context context, Cursor c, boolean autorequery, String firstColName) {
		// CursorTreeAdapter takes the cursor before the context, the reverse of this constructor's
		// order.
		super(c, context, autorequery);
		mCol = firstColName;
		mContext = context;
	}
	
	protected Context getContext(){
		return mContext;
	}
	
	public boolean supportsAlphaJumping(){return false;}
	public int getTopOffset(){return 0;}
	public boolean useFastScroller(){
		return getGroupCount() >= FAST_SCROLL_ITEMS_COUNT;
	}

	protected abstract String getFastScrollPrefixes();
	
	public char getFirstLetter(int position){
		// getGroup returns the group cursor moved to that group. A null or closed cursor gives 'A'
		// instead.
		Cursor cursor = getGroup(position);
		if (cursor != null && !cursor.isClosed())
			return  StringUtils.getFastScrollLetter(cursor.getString(cursor.getColumnIndexOrThrow(mCol)), getFastScrollPrefixes());
		else 
			return 'A';
	}
	
	public int getAlphaIndex(char letterCode) {
		return 0;
	}
}
