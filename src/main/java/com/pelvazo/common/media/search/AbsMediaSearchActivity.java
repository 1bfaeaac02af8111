/*
 * Runs a media search for a query taken from a search intent or from saved state, and shows the
 * results in a list through an adapter that subclasses supply. search() cancels any running
 * MediaSearchTask, starts a new one and shows the progress view. onMediaSearchResult passes the
 * results to setItems, which sets the adapter and switches the progress and no-results views.
 * Saved state holds the query while a task is still running, and holds the items when there are
 * any.
 */
package com.pelvazo.common.media.search;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.search.MediaSearchItems.AbsItem;
import com.pelvazo.common.media.search.MediaSearchTaskParams.PhraseParams;

public abstract class AbsMediaSearchActivity extends ListActivity implements MediaSearchTask.SearchResultListener {
	private static String KEY_QUERY = "query";
	private static String KEY_ITEMS = "items";
	
	private MediaSearchTask mSearchTask = null;
	private String mQuery = null;
	private AbsItem[] mItems = null;
	
	/**
	 * Returns without clearing the list when StringUtils.hasChars rejects the query, so an empty
	 * search keeps the current results.
	 */
	private void search() {
		if (!StringUtils.hasChars(mQuery)) {
			return;
		}
		
		setListAdapter(null);
		
		PhraseParams params = new PhraseParams();
		params.mContext = this;
		params.mListener = this;
		params.mPhrase = mQuery != null ? mQuery : "";
		
		// The old task is cancelled before its reference is replaced, so onDestroy and
		// saveStateToBundle only ever act on the newest task.
		if (null != mSearchTask) {
			mSearchTask.cancel(true);
		}
		
		mSearchTask = new MediaSearchTask();
		mSearchTask.execute(params);
		
		findViewById(getProgressResId()).setVisibility(View.VISIBLE);
		findViewById(getNoResultsTextResId()).setVisibility(View.GONE);
	}
	
	private void setItems(AbsItem[] items) {
		mItems = items;
		if (mItems == null) {
			setListAdapter(null);
		}
		else {
			setListAdapter(createMediaSearchAdapter(mItems));
		}
		
		findViewById(getProgressResId()).setVisibility(View.GONE);
		// The no-results text shows only for a non-null empty array. A null array means no search
		// has finished, so the text stays hidden.
		findViewById(getNoResultsTextResId()).setVisibility(mItems != null && mItems.length == 0 ? View.VISIBLE : View.GONE);
	}
	
	protected abstract AbsMediaSearchAdapter createMediaSearchAdapter(AbsItem[] items);
	protected abstract int getLayoutResId();
	protected abstract int getNoResultsTextResId();
	protected abstract int getProgressResId();
	
	protected String getQuery() {
		return mQuery;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		
		getListView().setTextFilterEnabled(true);
	    setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
	    
	    // Restore state, process intent
		if (savedInstanceState != null) {
			restoreStateFromBundle(savedInstanceState);
		}
		else if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			parseIntentBundle(getIntent().getExtras());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
		}
	}
	
	protected abstract void onItemClick(int index, AbsItem item);
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if (mItems != null) {
			// Uses the list position directly as an index into mItems, so adapter rows must match
			// the array one to one.
			onItemClick(position, mItems[position]);
		}
	}
	
	@Override
	public void onMediaSearchResult(MediaSearchTask task, AbsItem[] items) {
		// Clearing the task marks the search as finished, so saveStateToBundle stores the items
		// rather than the query.
		mSearchTask = null;
		// A null result becomes an empty array so that a finished search with no hits still shows
		// the no-results text.
		setItems(items != null ? items : new AbsItem[0]);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && intent.getExtras() != null) {
			parseIntentBundle(intent.getExtras());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveStateToBundle(outState);
	}
	
	protected void parseIntentBundle(Bundle bundle) {
		mQuery = bundle.getString(SearchManager.QUERY);
		search();
	}
	
	protected void restoreStateFromBundle(Bundle bundle) {
		if (bundle != null) {
			// A saved query means a search was still running, so it is run again and any saved
			// items are ignored.
			if (bundle.containsKey(KEY_QUERY)) {
				mQuery = bundle.getString(KEY_QUERY);
				search();
			}
			else if (bundle.containsKey(KEY_ITEMS)) {
				Parcelable[] array = bundle.getParcelableArray(KEY_ITEMS);
				if (array != null) {
					AbsItem[] items = new AbsItem[array.length];
					// getParcelableArray returns Parcelable[], so the elements are copied into an
					// AbsItem[]. An element that is not an AbsItem would throw
					// ArrayStoreException.
					System.arraycopy(array, 0, items, 0, items.length);
					setItems(items);
				}
				else {
					setItems(null);	
				}
			}
			else {
				setItems(null);
			}
		}
	}
	
	protected void saveStateToBundle(Bundle bundle) {
		if (mSearchTask != null && !mSearchTask.isCancelled()) {
			bundle.putString(KEY_QUERY, mQuery);
		}
		if (mItems != null) {
			bundle.putParcelableArray(KEY_ITEMS, mItems);
		}
	}
}
