/*
 * Shows song search results page by page. It takes a SearchRequest from the tab extras or the
 * saved tab state and runs it on a SongSearchThread. The thread reports back through onResults or
 * onError, and the resulting rows are appended to a SongSearchResultsAdapter. That adapter also
 * shows a loading row for the next page and a retry row after a failure, and it requests pages
 * through executeSearchRequest. onTabSaveInstanceState stores the request, the list position and
 * the loaded items, so restoring the tab rebuilds the list without searching again.
 */
package com.motorola.cmp.community;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.SongSearchResultsAdapter;
import com.motorola.cmp.adapters.SongSearchResultsAdapter.RequestRunner;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.community.SongSearchFormActivity.SearchRequest;
import com.motorola.cmp.community.SongSearchThread.SongResultsReceiver;
import com.pelvazo.common.Log;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows results of song search.
 */
public class SongSearchResultsActivity extends ListActivity implements RequestRunner, TabChildActivity, SongResultsReceiver {

	/**
	 * Holds only the latest search thread, and cancelSearch interrupts only this one.
	 */
	private SongSearchThread mSearchThread;
	private Handler mHandler = new Handler();
	/**
	 * The request most recently passed to beginSearch, which is saved as tab state.
	 */
	private SearchRequest mLastRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity_loading);
		registerForContextMenu(getListView());
		getListView().setOnCreateContextMenuListener(this);
		initState(false);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		initState(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean lIsHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A running search is interrupted before leaving the tab.
			cancelSearch();
			goBack();
			lIsHandled = true;
		} else {
			lIsHandled = super.onKeyDown(keyCode, event);
		}
		return lIsHandled;
	}

	@Override
	protected void onListItemClick(ListView listview, View view, int pos, long id) {
		SongSearchResultsAdapter lAdapter = (SongSearchResultsAdapter)getListView().getAdapter();
		if(lAdapter != null) {
			// Retry rows and loading rows carry their page's SearchRequest as the view tag. With a
			// null tag, the click only cancels the current wait.
			if(lAdapter.isRetryElementClicked(pos)) {
				// retry clicked: request the page again
				lAdapter.cancelRetryWait();
				SearchRequest lRequest = (SearchRequest)view.getTag();
				if(lRequest != null) {
					lAdapter.startWaitingForAppend(lRequest);
				}
			} else if(lAdapter.isAppendElementClicked(pos)) {
				// loading element clicked: stop waiting and offer retry
				SearchRequest lRequest = (SearchRequest)view.getTag();
				// The user can abort a pending page load, and the loading row is replaced by a
				// retry row.
				lAdapter.cancelAppendWaiting();
				if(lRequest != null) {
					lAdapter.startWaitingForRetry(lRequest, getString(R.string.retry_cause_user));
				}
			} else {
				// normal click on item
				SongSearchResult res = lAdapter.getItem(pos); 
				// create song object from the result
				Song s = new Song();
				s.artist = res.Artist;
				s.album = res.Album;
				s.title = res.Title;
				Bundle b = new Bundle();
				b.putBoolean("cache_art", false);
				b.putBoolean("store", true);
				b.putParcelable("song", s);
				((MainActivity)getParent()).setCurrentTab("com_song_details", b, false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen interrupts any search in progress.
		cancelSearch();
	}

	private void goBack() {
		((MainActivity)getParent()).goBack();
	}
	
	/**
	 * @param resume resume or started from tabs selection
	 */
	private void initState(boolean resume) {
		Bundle lBundle = ((TabHostActivity)getParent()).getExtras("com_search_song_results");
		// Saved state is used only on creation and only when there are no fresh extras.
		if(lBundle == null && !resume) {
			lBundle = ((TabHostActivity)getParent()).getMostRecentState("com_search_song_results");
		}
		if(lBundle != null) {
			initState(lBundle);
		}
	}

	private void initState(Bundle pBundle) {
		final SearchRequest lRequest = (SearchRequest)pBundle.getParcelable(SearchRequest.KEY_SEARCH_REQUEST);
		if(lRequest != null) {
			// Posted to the message queue, so the list is set up after the current lifecycle
			// callback returns.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A bundle from the form holds only the request. The list state is present
					// only in a bundle saved by onTabSaveInstanceState, so it tells a restore
					// apart from a new search.
					Parcelable lState = pBundle.getParcelable(KEY_LIST_STATE);
					if(lState != null) {
						mLastRequest = lRequest;
						SongSearchResult[] lData = (SongSearchResult[])pBundle.getParcelableArray(KEY_LIST_DATA);
						SongSearchResultsAdapter lAdapter = new SongSearchResultsAdapter(SongSearchResultsActivity.this, SongSearchResultsActivity.this);
						lAdapter.append(Arrays.asList(lData));
						// Restores the loading row for the next page when the saved request still
						// has more results.
						if(lRequest.hasMoreResults()) {
							lAdapter.startWaitingForAppend(SearchRequest.makeNextPage(lRequest));
						}
						getListView().setAdapter(lAdapter);
						getListView().onRestoreInstanceState(lState); 
					} else {
						// need to start new search
						beginSearch(lRequest);
					}
				}
			});
		}
	}	

	private void beginSearch(SearchRequest pRequest) {
		// The request is recorded before the thread starts, so tab state saved during the search
		// still holds it.
		mLastRequest = pRequest;
		mSearchThread = new SongSearchThread("song search");
		mSearchThread.findSongs(pRequest, this);
	}
	
	/**
	 * Handles a failed search: for the first page offers to retry or go back,
	 * otherwise shows a retry element in the list.
	 */
	@Override
	public void onError(final SearchRequest pRequest, String pMessage, Exception pException) {
		// The message and the cause are wrapped in one Exception, only so they can be logged
		// together.
		Log.e(getString(R.string.app_name), new Exception(pMessage, pException).toString());
		SongSearchResultsAdapter lAdapter = (SongSearchResultsAdapter)getListView().getAdapter();
		boolean lNeedToSet = false;
		// If the first page fails, there is nothing to show, so a dialog offers to rerun the same
		// request or go back.
		if(pRequest.isFirst()) {
			// exit from search and offer to try again
			MessageDialog.showRetryCancel(
					new NetworkErrorDialog(this),
					null, 
					new Runnable() {
						@Override
						public void run() {
							beginSearch(pRequest);
						}
					},
					new Runnable() {
						@Override
						public void run() {
							goBack();
						}
					});
		} else {
			// A later page failed before any adapter was set. An empty adapter is created so the
			// retry row has a list to appear in.
			if(lAdapter == null) {
				lAdapter = new SongSearchResultsAdapter(this, this);
				lAdapter.append(new ArrayList<SongSearchResult>());
				lNeedToSet = true; 
			} else if(lAdapter.isWaitingAppend()) {
				lAdapter.cancelAppendWaiting();
			}
			lAdapter.startWaitingForRetry(pRequest, getString(R.string.retry_cause_error));
			if(lNeedToSet) {
				getListView().setAdapter(lAdapter);
			}
		}
	}

	/**
	 * Holds one page of results together with the request that produced it, which onResults needs
	 * for paging.
	 */
	public static class SongSearchResults {
		public SearchRequest Request;
		private ArrayList<SongSearchResult> mResults = new ArrayList<SongSearchResult>();

		public SongSearchResults(SearchRequest pRequest) {
			Request = pRequest;
		}

		public long size() {
			return mResults.size();
		}

		public List<SongSearchResult> getResults() {
			return mResults;
		}

		public void add(SongSearchResult pOne) {
			mResults.add(pOne);
		}
	}

	public static class SongSearchResult implements Parcelable {
		public String Artist;
		public String Title;
		public String Album;
		public String SongId;
		public String FullLine;
		public String LyricGroupId;
		public String LyricLineId;
		public String Weight;
		public String Occurence;
		
		/**
		 * False for both null and empty text.
		 */
		public boolean hasFullLine() {
			return FullLine != null && FullLine.length() > 0;
		}
		
		public SongSearchResult(){
		}
		
		public static final Creator<SongSearchResult> CREATOR = new Creator<SongSearchResult>() {

			@Override
			public SongSearchResult createFromParcel(Parcel in) {
				return new SongSearchResult(in);
			}

			@Override
			public SongSearchResult[] newArray(int size) {
				return new SongSearchResult[size];
			}
		};

		/**
		 * Reads nine strings in the same order that writeToParcel writes them.
		 */
		public SongSearchResult(Parcel pParcel) {
			Artist = pParcel.readString();
			Title = pParcel.readString();
			Album = pParcel.readString();
			SongId = pParcel.readString();
			FullLine = pParcel.readString();
			LyricGroupId = pParcel.readString();
			LyricLineId = pParcel.readString();
			Weight = pParcel.readString();
			Occurence = pParcel.readString();
		}

		@Override
		public void writeToParcel(Parcel pDest, int pFlags) {
			pDest.writeString(Artist);
			pDest.writeString(Title);
			pDest.writeString(Album);
			pDest.writeString(SongId);
			pDest.writeString(FullLine);
			pDest.writeString(LyricGroupId);
			pDest.writeString(LyricLineId);
			pDest.writeString(Weight);
			pDest.writeString(Occurence);
		}

		@Override
		public int describeContents() {
			return 0;
		}
	}

	@Override
	public void onResults(SongSearchResults pResults) {
		final SearchRequest lRequest = pResults.Request;
		// For example, page 0 with no results and no more pages shows the no-results text. An
		// empty later page instead falls through and appends nothing.
		if(lRequest.isFirst() && pResults.getResults().size() < 1 && !lRequest.hasMoreResults()) {
			((TextView)findViewById(R.id.text_no_results)).setVisibility(View.VISIBLE);
			// Hides the list's empty view so that only the no-results text is visible.
			getListView().getEmptyView().setVisibility(View.INVISIBLE);		
		} else {
			SongSearchResultsAdapter lAdapter = (SongSearchResultsAdapter)getListView().getAdapter();
			boolean lNeedToSet = false;
			if(lAdapter == null) {
				lAdapter = new SongSearchResultsAdapter(this, this);
				lNeedToSet = true;
			}
			lAdapter.append(pResults.getResults());
			// If the request says more results exist, a loading row for the next page is added
			// after the appended items.
			if(pResults.Request.hasMoreResults()) {
				lAdapter.startWaitingForAppend(SearchRequest.makeNextPage(lRequest));
			}
			if(lNeedToSet) {
				getListView().setAdapter(lAdapter);
			}
		}
	}
	
	/**
	 * Stop all running search.
	 */
	public void cancelSearch() {
		if(mSearchThread != null){
			// An interrupt only signals the thread and does not wait for it to stop.
			mSearchThread.interrupt();
		}		
	}
	
	@Override
	public void executeSearchRequest(SearchRequest pRequest) {
		beginSearch(pRequest);
	}
	
	@Override
	public void onTabSaveInstanceState(Bundle pB) {
		pB.putParcelable(SearchRequest.KEY_SEARCH_REQUEST, mLastRequest);
		pB.putParcelable(KEY_LIST_STATE, getListView().onSaveInstanceState());
		SongSearchResultsAdapter lAdapter = (SongSearchResultsAdapter)getListView().getAdapter();
		// With no adapter set yet, an empty array is saved instead of null.
		SongSearchResult[] lItems = new SongSearchResult[0];
		if(lAdapter != null) {
			// Copies the first getCountData() items through getItem, so only search results are
			// saved.
			lItems = new SongSearchResult[lAdapter.getCountData()];
			for(int lCnt1 = 0; lCnt1 < lItems.length; lCnt1++) {
				lItems[lCnt1] = lAdapter.getItem(lCnt1);
			}
		} 
		pB.putParcelableArray(KEY_LIST_DATA, lItems);
	}
	
	@Override
	public Object onTabSaveObject() {
		return null;
	}
	
	/**
	 * Keys for the list position and the result array in saved tab state, read back by
	 * initState(Bundle).
	 */
	public static final String KEY_LIST_STATE = "list_state";
	public static final String KEY_LIST_DATA = "list_data";
}
