/*
 * List adapter base class backed by an ArrayList, which subclasses render through getView. addItem
 * and removeItem post their change and the notifyDataSetChanged call to uiHandler, so both run on
 * that handler's thread.
 */
package com.motorola.cmp.common;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ArrayListBaseAdapter<T> extends BaseAdapter {

	protected final Context mContext;
	protected final LayoutInflater mInflater;
	protected final ArrayList<T> mArray = new ArrayList<T>();
	protected final Handler uiHandler;
	
	public ArrayListBaseAdapter(Context context, Handler uiHandler) {
		mContext = context;
		this.uiHandler = uiHandler;
		mInflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Adds directly on the calling thread and does not call notifyDataSetChanged, so the caller
	 * must do both.
	 */
	public void addList(ArrayList<T> list) {
		mArray.addAll(list);
	}
	
	public void addItem(final T item) {
		uiHandler.post(new Runnable() {
			public void run() {
				mArray.add(item);
				notifyDataSetChanged();
			}
		});
	}
	
	public void removeItem(final T item) {
		uiHandler.post(new Runnable() {
			public void run() {
				// Removes only the first element equal to item.
				mArray.remove(item);
				notifyDataSetChanged();
			}
		});
	}
	
	public int getCount() {
		return mArray.size();
	}

	public T getItem(int position) {
		return mArray.get(position);
	}

	/**
	 * The id is the position, so ids shift when items are removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public abstract View getView(int position, View convertView, ViewGroup parent);
}
