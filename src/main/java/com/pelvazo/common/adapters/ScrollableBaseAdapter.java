/*
 * Adds fast-scroll support to a BaseAdapter whose subclass supplies rows through getCount and
 * getItem. The fast scroller turns on at 25 or more rows, and each letter comes from the item's
 * toString text and the subclass's prefixes.
 */
package com.pelvazo.common.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.pelvazo.common.StringUtils;
import com.motorola.cmp.views.FastScrollView;

public abstract class ScrollableBaseAdapter extends BaseAdapter implements FastScrollView.FastScrollableAdapter{
	
	private static final int FAST_SCROLL_ITEMS_COUNT = 25;
	
	private Context mContext = null;
	
	public ScrollableBaseAdapter(Context context) {
		super();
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
	
	/** A little inefficient (toString). Override again for less overhead. */
	public char getFirstLetter(int position){
		// getItem(position) must return a non-null item, because its text is read here.
		return  StringUtils.getFastScrollLetter(getItem(position).toString(), getFastScrollPrefixes());
	}
	
	public int getAlphaIndex(char letterCode) {
		return 0;
	}
}
