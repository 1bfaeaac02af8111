/*
 * Backs a list view with a fixed array whose length gives the row count, and gives subclasses the
 * context and a layout inflater that the constructor looks up once for building rows.
 */
package com.pelvazo.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class ArrayBaseAdapter<Item> extends BaseAdapter{

	private Context mContext = null;
	private Item[]  mItems = null;
	private LayoutInflater mInflator = null;
	
	/** Constructor. */
	public ArrayBaseAdapter(Context c, Item[] items)
	{
		mContext = c;
		mItems = items;
		mInflator =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	protected final Context getContext(){
		return mContext;
	}
	
	protected final LayoutInflater getLayoutInflater(){
		return mInflator;
	}
	
	@Override
	public int getCount() {
		// A null array counts as empty, so the list asks for no rows and getItem returns null
		// instead of indexing.
		return mItems != null ? mItems.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItems != null ? mItems[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
