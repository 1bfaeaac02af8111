/*
 * Holds one tab's indicator view and an ordered list of intents, each keyed by a tag, plus the set
 * of tags marked to clear history. Intents and tags sit in two parallel lists that addActivity
 * keeps index-aligned, and lookups scan the tags in insertion order.
 */
package com.pelvazo.common.tabs;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tab {

	private List<Intent> mActivities = new ArrayList<Intent>();
	private List<String> mTags = new ArrayList<String>();
	private View mView;
	
	/** Tags whose history is cleared */
	private HashMap<String,Boolean> mHistoryResets = new HashMap<String,Boolean>();
	
	public void addActivity(Intent intent, String tag) {
	    addActivity(intent, tag, false);
	}
	
	public void addActivity(Intent intent, String tag, boolean clearHistory) {
		mActivities.add(intent);
		mTags.add(tag);
		if (clearHistory)
		    mHistoryResets.put(tag, clearHistory);
	}
	
	public Intent getIntent(String tag) {
		
		// If tags are duplicated, the intent added first wins.
		for (int i = 0; i < mTags.size(); i++) {
			if (mTags.get(i).equals(tag)) {
				return mActivities.get(i);
			}
		}
		
		return null;
	}
	
	public String[] getTags() {
		return (String[])mTags.toArray(new String[mTags.size()]);
	}
	
	public void setIndicator(View v) {
		mView = v;
	}
	
	public View getIndicator() {
		return mView;
	}
	
	public boolean isTagValid(String tag) {
		
		for (int i = 0; i < mTags.size(); i++) {
			if (mTags.get(i).equals(tag)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean willClearHistory(String tag) {
	    return mHistoryResets.containsKey(tag);
	}
	
	public void setHistoryResetFlag(String tag, boolean clearHistory) {
	    if (clearHistory)
	        mHistoryResets.put(tag, clearHistory);
	    else
	        mHistoryResets.remove(tag);
	}
}
