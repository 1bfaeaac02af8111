/*
 * Keeps a growing list of items plus an optional extra row after them, whose kind is the last-item
 * mode: retry, append or wait. appendItems and setLastItem change this state and call
 * notifyDataSetChanged. getCount adds a row for any mode other than regular, and getView sends
 * that row to the matching doGet*View hook and every other row to doGetView. ParcelableState saves
 * the items and the mode so the protected constructor can rebuild an adapter.
 */
package com.pelvazo.common.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Extend BaseAdapter with an optional extra last item:
 * retry, append or wait.
 */
public abstract class DynamicBaseAdapter<Item> extends BaseAdapter{
	
	/**
	 * getItemType also returns these values, so REGULAR (0) marks an ordinary item row.
	 */
	public static final int LAST_ITEM_REGULAR = 0;
	public static final int LAST_ITEM_RETRY   = 1;
	public static final int LAST_ITEM_APPEND  = 2;
	public static final int LAST_ITEM_WAIT    = 3;
	
	private Context      mContext = null;
	private List<Item>   mItems = new ArrayList<Item>();
	private LayoutInflater mInflator = null;
	private int          mLastItem = LAST_ITEM_REGULAR;
	/**
	 * Holds the last view each extra-row hook returned; it is handed back to that hook for reuse
	 * and checked against convertView in getView.
	 */
	private View         mRetryView = null;
	private View         mAppendView = null;
	private View         mWaitView = null;
	
	/** Constructor. */
	public DynamicBaseAdapter(Context c)
	{
		mContext = c;
		mInflator =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	protected DynamicBaseAdapter(Context c, ParcelableState<Item> persist)
	{
		this(c);
		// persist must not be null. A null saved list, as read from a parcel holding no items,
		// leaves this adapter empty.
		if (persist.mItems != null)
		{
			for (int i=0; i < persist.mItems.size(); i++)
				mItems.add(persist.mItems.get(i));
		}
		mLastItem = persist.mLastItem;
	}
	
	/** Add more items to the list. */
	public final void appendItems(List<Item> items)
	{
		// items must not be null. A single notifyDataSetChanged after the loop refreshes the list
		// once for the whole batch.
		for (int i=0; i < items.size(); i++)
			mItems.add(items.get(i));
		
		notifyDataSetChanged();
	}
	
	/** Set the last item to append, retry, normal. */
	public final void setLastItem(int last)
	{
		mLastItem = last;
		notifyDataSetChanged();
	}
	
	protected final Context getContext()
	{
		return mContext;
	}
	
	protected final LayoutInflater getLayoutInflater()
	{
		return mInflator;
	}
	
	// /////////////////////////////////////////////////////////////////////
	// Implement abstract routines for subclasses
	// /////////////////////////////////////////////////////////////////////
	
	@Override
	public final int getCount() {
		// Example: 10 items in RETRY mode give 11 rows, with position 10 as the retry row; in
		// REGULAR mode the count stays 10.
		return mItems.size() + (mLastItem != LAST_ITEM_REGULAR ? 1 : 0);
	}
	
	@Override
	public final Object getItem(int position) {
		// Out-of-range positions, including the extra row, yield null rather than throwing.
		if (position < 0 || position >= mItems.size())
			return null;
		else
			return mItems.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A position equal to the item count is the extra row. In REGULAR mode getCount never
		// reaches it, and the default case falls through to doGetView.
		if (position == mItems.size())
		{
			switch (mLastItem)
			{
			case LAST_ITEM_RETRY:
				return getRetryView(parent);
			case LAST_ITEM_APPEND:
				return getAppendView(parent);
			case LAST_ITEM_WAIT:
				return getWaitView(parent);
			default:
			}
		}
		// A recycled extra-row view is passed on as null so that doGetView never fills a retry,
		// append or wait view as an item row.
		if (convertView == mRetryView || convertView == mAppendView || convertView == mWaitView)
			return doGetView(position, null, parent);
		else
			return doGetView(position, convertView, parent);
	}

	
	// /////////////////////////////////////////////////////////////////////
	// Concrete object retrieval
	// /////////////////////////////////////////////////////////////////////
	
	private final View getRetryView(ViewGroup parent)
	{
		mRetryView = doGetRetryView(mRetryView, parent);
		return mRetryView;
	}
	
	private final View getAppendView(ViewGroup parent)
	{
		mAppendView = doGetAppendView(mAppendView, parent);
		return mAppendView;
	}
	
	private final View getWaitView(ViewGroup parent)
	{
		mWaitView = doGetWaitView(mWaitView, parent);
		return mWaitView;
	}
	
	public final int getItemType(int position)
	{
		if (position == mItems.size())
			return mLastItem;
		else
			return LAST_ITEM_REGULAR;
	}
	
	public final int getLastItem()
	{
		return mLastItem;
	}
	
	// /////////////////////////////////////////////////////////////////////
	// State persistence routines
	// /////////////////////////////////////////////////////////////////////
	
	public ParcelableState<Item> getParcelableState(){
		return new ParcelableState<Item>(this);
	}
	
	public static class ParcelableState<Item> implements Parcelable{
		
		private List<Item> mItems = null;
		private int        mLastItem = LAST_ITEM_REGULAR;
		
		@SuppressWarnings("rawtypes")
		public static final Parcelable.Creator<ParcelableState> CREATOR = new Parcelable.Creator<ParcelableState>() {
			@Override
			public ParcelableState createFromParcel(Parcel in) {
				return new ParcelableState(in);
			}
			
			@Override
			public ParcelableState[] newArray(int size) {
				return new ParcelableState[size];
			}
		};
		
		public ParcelableState(DynamicBaseAdapter<Item> a)
		{
			// Holds the adapter's own list, not a copy, so items appended afterwards are still
			// written when the state is parcelled.
			mItems = a.mItems;
			mLastItem = a.mLastItem;
		}
		
		public ParcelableState(Parcel in)
		{
			// Reads in the order writeToParcel writes: count, then items, then mode. A count of
			// zero leaves mItems null.
			int size = in.readInt();
			if (size > 0){
				mItems = new ArrayList<Item>();
				for (int i=0; i < size; i++)
					mItems.add((Item) in.readParcelable(ParcelableState.class.getClassLoader()));
			}
			mLastItem = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(mItems != null ? mItems.size() : 0);
			if (mItems != null)
			{
				for (int i=0; i < mItems.size(); i++)
					out.writeParcelable((Parcelable) mItems.get(i), flags);
			}
			out.writeInt(mLastItem);
		}
	}
	
	// /////////////////////////////////////////////////////////////////////
	// These are the routines you need to override/implement.
	// /////////////////////////////////////////////////////////////////////
	
	protected abstract View doGetView(int position, View v, ViewGroup parent) ;
	protected abstract View doGetRetryView(View v, ViewGroup parent);
	protected abstract View doGetAppendView(View v, ViewGroup parent);
	protected abstract View doGetWaitView(View v, ViewGroup parent);
}
