/*
 * Holds a list of ListItem entries, each with an optional icon, a label, an enabled flag and an
 * optional id, and renders them into a chosen row layout. Every convenience constructor of
 * ListItem chains down to the first one, defaulting enabled to true and id to -1 and resolving
 * resource ids through the given context. Enabled state and item ids are read from the items row
 * by row.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;

import java.util.ArrayList;
import java.util.List;

public class IconifiedListAdapter extends BaseAdapter {


	public static class ListItem {
		public String label;
		public Drawable image;
		/**
		 * -1 means the item has no id of its own, and getItemId then uses the row position.
		 */
		public long id = -1;
		public boolean enabled;

		public ListItem(Drawable img, String txt, boolean e, long theId) {
			image = img;
			label = txt;
			enabled = e;
			id = theId;
	}
		
		public ListItem(Drawable img, String txt, boolean e) {
			this(img, txt, e, -1);
		}
		
		public ListItem(Drawable img, String txt) {
			this(img, txt, true);
		}
		
		public ListItem(Context ctx, int img, String txt, long theId) {
			this(ctx.getResources().getDrawable(img), txt, true, theId);
		}

		public ListItem(Context ctx, int img, String txt) {
			this(ctx, img, txt, -1);
		}

		public ListItem(Context ctx, int img, int txt, long theId) {
			this(ctx.getResources().getDrawable(img), ctx.getString(txt), true, theId);
		}

		public ListItem(Context ctx, int img, int txt) {
			this(ctx, img, txt, -1);
		}
	}

	private List<ListItem> mItems = new ArrayList<ListItem>();
	protected LayoutInflater mInflator;
	protected int mLayoutId = R.layout.menu_list_item;

	public IconifiedListAdapter(Context ctx) {
		mInflator = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returning false makes the list ask isEnabled for each row, which reads the item's enabled
	 * flag.
	 */
	@Override public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override public boolean isEnabled(int position) {
		return ((ListItem)getItem(position)).enabled;
	}
	
	public void addItem(ListItem mi) {
		mItems.add(mi);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return mItems.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// An item with id 42 reports 42, while an item left at -1 in position 3 reports 3.
		return ((ListItem)getItem(position)).id >= 0 ? ((ListItem)getItem(position)).id : position;
	}

	/**
	 * Set the list item layout to use, defaults to menu_list_item
	 * 
	 * @param id The list item layout to use
	 */
	public void setLayoutId(int id) {
		// Recycled rows keep the layout they were inflated with, so only rows inflated after the
		// change use the new layout.
		mLayoutId = id;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ListItem mi = (ListItem) getItem(position);
		ImageView img;
		TextView txt;

		if (v == null) { // the view isn't recyclable, make a new one
			v = mInflator.inflate(mLayoutId, parent, false);
		}

		img = (ImageView) v.findViewById(R.id.img_icon);
		if (mi.image != null) {
			img.setImageDrawable(mi.image);
		} else {
			// blank image so that all labels will be aligned
			img.setImageResource(R.drawable.empty);
		}

		txt = (TextView) v.findViewById(R.id.text1);
		txt.setText(mi.label);

		return v;
	}
	
	@Override
	public View getDropDownView(int position, View v, ViewGroup parent) {
		Log.d( "PelvaZo", "drop down view called" );
		// Drop-down entries reuse getView, so they look the same as the regular rows.
		return getView(position, v, parent);
	}
}
