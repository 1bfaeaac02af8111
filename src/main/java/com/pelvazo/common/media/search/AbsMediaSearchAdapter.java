/*
 * Base adapter for media search results. The list constructor turns the list into an array and
 * hands it to the array constructor, so both constructors end in ArrayBaseAdapter.
 */
package com.pelvazo.common.media.search;

import android.content.Context;

import com.pelvazo.common.adapters.ArrayBaseAdapter;
import com.pelvazo.common.media.search.MediaSearchItems.AbsItem;

import java.util.ArrayList;

public abstract class AbsMediaSearchAdapter extends ArrayBaseAdapter<AbsItem> {
	public AbsMediaSearchAdapter(Context context, ArrayList<AbsItem> items) {
		this(context, items.toArray(new AbsItem[items.size()]));
	}
	
	public AbsMediaSearchAdapter(Context context, AbsItem[] items) {
		super(context, items);
	}
}
