/*
 * Lays out tab indicator views in a row or column and keeps their Tab objects in a list, in the
 * order they were added. A click is matched to its tab by comparing the indicator reference and is
 * passed to the listener with that index. Selecting a tab clears the selected state on every
 * indicator and sets it on one.
 */
package com.pelvazo.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvazo.common.tabs.Tab;

import java.util.ArrayList;
import java.util.List;

public class TabHolder extends LinearLayout {
	
	public interface OnTabClickedListener {
		public void OnTabClicked(View indicator, int index);
	}
	
	private List<Tab> mTabs;
	private OnTabClickedListener mListener;
	private int mSepRes;
	
	public TabHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mTabs = new ArrayList<Tab>();
	}
	
	public TabHolder(Context context) {
		super(context);
		
		mTabs = new ArrayList<Tab>();
	}
	
	/**
	 * Searches the list for the clicked view by identity; clicks are ignored while no listener is
	 * set.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mListener != null) {
				for (int i = 0; i < mTabs.size(); i++) {
					if(mTabs.get(i).getIndicator() == v) {
						mListener.OnTabClicked(v, i);
						break;
					}
				}
			}
		}
	};
	
	private void setAllUnselected() {
		for(Tab ti : mTabs)
			ti.getIndicator().setSelected(false);
	}
	
	/**
	 * Sets layout params only when the indicator has none. Width 0 with weight 1 makes the
	 * indicators share the row equally.
	 */
	public void addTab(Tab tab) {
		View indicator = tab.getIndicator();
		LayoutParams lp;
		if(indicator.getLayoutParams() == null) {
			if(indicator instanceof ImageView) {
				((ImageView) indicator).setScaleType(ImageView.ScaleType.CENTER);
				lp = new LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
			} else {
				lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			}
			lp.setMargins(0, 0, 0, 0);
			indicator.setLayoutParams(lp);
		}
		indicator.setClickable(true);
		indicator.setFocusable(true);
		indicator.setOnClickListener(mClickListener);
		addView(indicator);
		mTabs.add(tab);
	}
	
	public Tab getTab(int index) {
		return mTabs.get(index);
	}
	
	public Tab getTab(String tag) {
		int idx = getTabIndex(tag);
		return idx >= 0 ? mTabs.get(idx) : null;
	}
	
	/**
	 * Returns the first tab whose isTagValid accepts the tag, or -1 when no tab does.
	 */
	public int getTabIndex(String tag) {
		for (int i = 0; i < mTabs.size(); i++) {
			if(mTabs.get(i).isTagValid(tag)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Small values are tab indexes: 2 returns the first tag of tab 2. Keys with a nonzero top byte
	 * go to View's keyed tags and give a String or null.
	 */
	public String getTag(int index) {
		// Resource id keys from View.getTag(int) carry package bits in the top byte.
		if((index >>> 24) != 0) {
			Object tag = super.getTag(index);
			return tag instanceof String ? (String) tag : null;
		}
		return mTabs.get(index).getTags()[0];
	}
	
	/**
	 * Unlike addTab, this replaces existing params and sizes each indicator to 0 along the current
	 * orientation with weight 1, so it should be called after the orientation changes.
	 */
	public void invalidateIndicators() {
		for(Tab ti : mTabs) {
			LayoutParams lp;
			View indicator = ti.getIndicator();
			if(indicator instanceof ImageView) {
				((ImageView) indicator).setScaleType(ImageView.ScaleType.CENTER);
				if(getOrientation() == HORIZONTAL) {
					lp = new LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
				} else {
					lp = new LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f);
				}
			} else {
				if(getOrientation() == HORIZONTAL) {
					lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
				} else {
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1.0f);
				}
			}
			lp.setMargins(0, 0, 0, 0);
			ti.getIndicator().setLayoutParams(lp);
		}
	}
	
	public void setOnTabClickedListener(OnTabClickedListener listener) {
		mListener = listener;
	}
	
	public void setSelectedTab(int index) {
		setSelectedTab(getTab(index));
	}
	
	public void setSelectedTab(Tab ti) {
		setAllUnselected();
		ti.getIndicator().setSelected(true);
	}
	
	public void setSelectedTab(String tag) {
		setSelectedTab(getTab(tag));
	}
	
	public void setSeparatorResource(int resId) {
		mSepRes = resId;
	}
}
