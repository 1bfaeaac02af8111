/*
 * Collects a song search as artist and title, or as a lyric phrase, and sends it to the results
 * tab "com_search_song_results" as a SearchRequest inside a Bundle. The search mode comes from the
 * "com_search_song" tab extras written by the menu. When there are no extras on first creation,
 * the mode and field text come from the tab's most recent saved state, which
 * onTabSaveInstanceState writes. SearchRequest is a Parcelable that holds the search terms, a page
 * index, a page size and a has-more flag, and makeNextPage derives each following page from it.
 */
package com.motorola.cmp.community;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

public class SongSearchFormActivity extends Activity implements TabChildActivity {

	private EditText mEditArtist;
	private EditText mEditTitle;
	private EditText mEditPhrase;
	private final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.lyrics_search);
		mEditArtist = (EditText)findViewById(R.id.edit_artist);
		mEditTitle = (EditText)findViewById(R.id.edit_title);
		mEditPhrase = (EditText)findViewById(R.id.edit_phrase);
		findViewById(R.id.button_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View pV) {
						returnSearchRequest();
					}
				}
		);
		// On creation, saved tab state may be used as a fallback. onResume runs right after and
		// calls initState(true), which only re-applies the mode from extras and leaves the typed
		// text alone.
		initState(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initState(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Uses the three-string constructor, so each new request starts at page 0 with 50 items per
	 * page. Empty fields become empty strings, never null.
	 */
	private SearchRequest createSearchRequest() {
		return new SearchRequest(mEditArtist.getText().toString(),
				mEditTitle.getText().toString(), mEditPhrase.getText().toString());
	}
	
	/**
	 * The bundle must be non-null. If the key is missing, the cast yields null, which
	 * applySearchRequest ignores.
	 */
	private void extractSearchRequest(Bundle pSavedInstanceState) {
		SearchRequest lRequest = (SearchRequest)pSavedInstanceState.getParcelable(SearchRequest.KEY_SEARCH_REQUEST);
		applySearchRequest(lRequest);
	}

	private void applySearchRequest(SearchRequest pRequest) {
		if(pRequest != null) {
			mEditArtist.setText(pRequest.getArtist());
			mEditTitle.setText(pRequest.getTitle());
			mEditPhrase.setText(pRequest.getPhrase());
		}
	}
	
	/**
	 * Relies on the parent being MainActivity, so this activity must run inside that tab host.
	 */
	protected void returnSearchRequest() {
		if(validateForm()) {
			// construct the request, stash in bundle and send forward
			SearchRequest lRequest = createSearchRequest();
			Bundle lBundle = new Bundle();
			lBundle.putParcelable(SearchRequest.KEY_SEARCH_REQUEST, lRequest);
			((MainActivity)getParent()).setCurrentTab(
					"com_search_song_results", lBundle, false);
		}
	}
	
	/**
	 * The check counts hidden fields too. Text restored into a field hidden by the current mode
	 * still lets the form pass. The warning text depends on whether the phrase field is visible.
	 */
	private boolean validateForm() {
		boolean lIsValid = true;
		
		// length check
		if(mEditArtist.getText().length() < 1 && 
				mEditPhrase.getText().length() < 1 && mEditTitle.getText().length() < 1) {
			showWarning(getString(mEditPhrase.getVisibility() == View.VISIBLE ?
					R.string.spec_phrase : R.string.spec_title_artist));
			lIsValid = false;
		}
		
		return lIsValid;
	}

	private void showWarning(String pText) {
		MessageDialog.showOk(new ErrorDialog(this), pText);
	}

	/**
	 * Back is passed to the tab host's goBack and is reported as handled, so the activity itself
	 * does not finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean lIsHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((MainActivity) getParent()).goBack();
			lIsHandled = true;
		} else {
			lIsHandled = super.onKeyDown(keyCode, event);
		}
		return lIsHandled;
	}

	/**
	 * Inits either from bundle or persisted state
	 */
	private void initState(boolean resume) {
		// Fresh extras take priority over saved state. Here only the field visibility changes, and
		// the typed text is kept.
		Bundle lBundle = ((TabHostActivity)getParent()).getExtras("com_search_song");
		if(lBundle != null) {
			if(lBundle.getBoolean(KEY_PHRASE_SEARCH, false)) {
				FlurryAgent.onEvent("lyric search");
				// Each mode shows its own fields and hides the others.
				initPhraseSearch();
			} else {
				initSongSearch();
			}
		} else if(!resume) {
			lBundle = ((TabHostActivity)getParent()).getMostRecentState("com_search_song");
			if(lBundle != null) {
				if(lBundle.getBoolean(KEY_PHRASE_SEARCH, false)) {
					initPhraseSearch();
				} else {
					initSongSearch();
				}
				extractSearchRequest(lBundle);
			}
		}
	}

	private void initSongSearch() {
		mEditArtist.setVisibility(View.VISIBLE);
		mEditTitle.setVisibility(View.VISIBLE);
		mEditPhrase.setVisibility(View.GONE);
	}

	private void initPhraseSearch() {
		mEditArtist.setVisibility(View.GONE);
		mEditTitle.setVisibility(View.GONE);
		mEditPhrase.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTabSaveInstanceState(Bundle pBundle) {
		pBundle.putParcelable(SearchRequest.KEY_SEARCH_REQUEST,
				createSearchRequest());
		// Writes exactly one mode flag. Readers check only KEY_PHRASE_SEARCH, so a missing phrase
		// flag means song mode.
		if(mEditPhrase.getVisibility() == View.VISIBLE) {
			pBundle.putBoolean(KEY_PHRASE_SEARCH, true);
		} else {
			pBundle.putBoolean(KEY_SONG_SEARCH, true);
		}
	}
	
	@Override
	public Object onTabSaveObject() {
		return null;
	}

	/**
	 * The menu uses these keys in its bundle, and onTabSaveInstanceState reuses them in saved
	 * state.
	 */
	public static final String	KEY_PHRASE_SEARCH = "phrase";
	public static final String	KEY_SONG_SEARCH = "song";

	public static class SearchRequest implements Parcelable {
		
		public static final long DEFAULT_CNT_PAGEITEMS = 50;
		private static final long DEFAULT_IDX_PAGE = 0;

		private final String mArtist;
		private final String mTitle;
		private final String mPhrase;
		private final long mPageNo;
		private final long mPageItemsCount;
		/**
		 * This is the only mutable field. setHasMoreResult sets it, and it is carried through the
		 * parcel as an int.
		 */
		private boolean mHasMore = false;

		public static final Creator<SearchRequest> CREATOR = new Creator<SearchRequest>() {

			@Override
			public SearchRequest createFromParcel(Parcel in) {
				return new SearchRequest(in);
			}

			@Override
			public SearchRequest[] newArray(int size) {
				return new SearchRequest[size];
			}
		};

		/**
		 * The read order must match writeToParcel: artist, title, phrase, page, page size, then
		 * the flag.
		 */
		public SearchRequest(Parcel pParcel) {
			mArtist = pParcel.readString();
			mTitle = pParcel.readString();
			mPhrase = pParcel.readString();
			mPageNo = pParcel.readLong();
			mPageItemsCount = pParcel.readLong();
			mHasMore = pParcel.readInt() == 1;
		}

		/**
		 * This constructor does not copy mHasMore, so the derived page starts with it false.
		 */
		public SearchRequest(SearchRequest pRequest, long pPageIdx, long pItemsCnt) {
			mArtist = pRequest.mArtist;
			mTitle = pRequest.mTitle;
			mPhrase = pRequest.mPhrase;
			mPageNo = pPageIdx;
			mPageItemsCount = pItemsCnt;
		}

		public SearchRequest(String pArtist, String pTitle, String pPhrase) {
			mArtist = pArtist;
			mTitle = pTitle;
			mPhrase = pPhrase;
			mPageNo = DEFAULT_IDX_PAGE;
			mPageItemsCount = DEFAULT_CNT_PAGEITEMS;
		}

		/** 
		 * Create new request for the following page with the same search terms and page size.
		 */
		public static SearchRequest makeNextPage(SearchRequest pRequest) {
			// For example, page 0 with 50 items becomes page 1 with 50 items, with the same
			// artist, title and phrase.
			return new SearchRequest(pRequest, pRequest.getPageNo() + 1,
					pRequest.getPageItemsCount());
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		public String getArtist() {
			return mArtist;
		}

		public String getTitle() {
			return mTitle;
		}
		
		public String getPhrase() {
			return mPhrase;
		}
		
		/**
		 * Decided by whether phrase text is present, not by the form's mode flag.
		 */
		public boolean isPhraseSearch() {
			return StringUtilsExtended.hasChars(mPhrase);
		}

		public long getPageNo() {
			return mPageNo;
		}

		public boolean isFirst() {
			return 0 == mPageNo;
		}

		public long getPageItemsCount() {
			return mPageItemsCount;
		}

		@Override
		public void writeToParcel(Parcel pDest, int pFlags) {
			pDest.writeString(mArtist);
			pDest.writeString(mTitle);
			pDest.writeString(mPhrase);
			pDest.writeLong(mPageNo);
			pDest.writeLong(mPageItemsCount);
			// The boolean is written as 1 or 0, and the Parcel constructor reads it back as "==
			// 1".
			pDest.writeInt(mHasMore ? 1 : 0);
		}

		public void setHasMoreResult(boolean pFlag) {
			mHasMore = pFlag;
		}
		
		public boolean hasMoreResults() {
			return mHasMore;
		}
		
		public static final String KEY_SEARCH_REQUEST = "searchrequest";
	}
}
