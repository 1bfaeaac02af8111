/*
 * Implements the FastScrollView fast-scroll interface on an ArrayAdapter. It turns the fast
 * scroller on once the list is long enough, and takes each row's letter from the item's text
 * through StringUtils.getFastScrollLetter, using the prefixes the subclass supplies.
 */
package com.pelvazo.common.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvazo.common.StringUtils;
import com.motorola.cmp.views.FastScrollView;

import java.util.List;

public abstract class ScrollableArrayAdapter<T> extends ArrayAdapter<T> implements FastScrollView.FastScrollableAdapter{
	
	private static final int FAST_SCROLL_ITEMS_COUNT = 25;
	
	public ScrollableArrayAdapter(Context context, int layoutViewResourceId, int textViewResourceId, List<T> objects) {
		super(context, layoutViewResourceId, textViewResourceId, objects);
	}
	
	public ScrollableArrayAdapter(Context context, int layoutViewResourceId, int textViewResourceId, T[] objects) {
		super(context, layoutViewResourceId, textViewResourceId, objects);
	}

	public boolean supportsAlphaJumping(){return false;}
	public int getTopOffset(){return 0;}
	public boolean useFastScroller(){
		// The threshold is inclusive: 24 items keep the fast scroller off and 25 turn it on.
		return getCount() >= FAST_SCROLL_ITEMS_COUNT;
	}

	protected abstract String getFastScrollPrefixes();
	
	/** A little inefficient (toString). Override again for less overhead. */
	public char getFirstLetter(int position){
		// The item at position must not be null, since toString is called on it.
		return  StringUtils.getFastScrollLetter(getItem(position).toString(), getFastScrollPrefixes());
	}
	
	public int getAlphaIndex(char letterCode) {
		return 0;
	}
}
