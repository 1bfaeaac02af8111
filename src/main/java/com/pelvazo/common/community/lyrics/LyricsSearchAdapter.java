/*
 * Runs paged lyrics searches for a list adapter and keeps the query and its progress across a
 * Parcel round trip. A Request subclass (artist and title, or phrase) holds the query and page
 * number. startLoading turns it into task params, attaches a listener and runs a LyricsSearchTask,
 * whose result comes back through onSearchFinished to append rows and call setLastItem.
 * LyricsParcelableState saves the request and whether a task was running, and the restoring
 * constructor restarts the search if it was. mSearchTask acts as the shared busy flag: non-null
 * means a search is out, and both public start methods check it first.
 */
package com.pelvazo.common.community.lyrics;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.adapters.DynamicBaseAdapter;
import com.pelvazo.common.community.lyrics.LyricsSearchTaskParams.ArtistTitleParams;
import com.pelvazo.common.community.lyrics.LyricsSearchTaskParams.CommonParams;
import com.pelvazo.common.community.lyrics.LyricsSearchTaskParams.PhraseParams;

public abstract class LyricsSearchAdapter		
		extends DynamicBaseAdapter<LyricsSearchResult> {
	
	public static class ArtistTitleRequest extends Request {
		public static final Parcelable.Creator<ArtistTitleRequest> CREATOR = new Parcelable.Creator<ArtistTitleRequest>() {

			public ArtistTitleRequest createFromParcel(Parcel source) {
				return new ArtistTitleRequest(source);
			}

			public ArtistTitleRequest[] newArray(int size) {
				return new ArtistTitleRequest[size];
			}
		};
		
		public String mArtist = null;
		public String mTitle = null;

		public ArtistTitleRequest() {}
		
		/**
		 * Reads the base fields first through super, then artist and title, in the order
		 * writeToParcel writes them, so the two methods must change together.
		 */
		public ArtistTitleRequest(Parcel source) {
			super(source);
			mArtist = source.readString();
			mTitle = source.readString();
		}
		
		public ArtistTitleRequest(String artist, String title, String deviceId)
		{
			mArtist = artist;
			mTitle = title;
			mDeviceId = deviceId;
		}
		
		@Override
		protected CommonParams toTaskParams()
		{
			ArtistTitleParams params = new ArtistTitleParams();
			
			params.mPageNumber = mPageNumber;
			params.mDeviceId = mDeviceId;			
			// A null artist or title becomes an empty string, so the params object never carries
			// null for these fields.
			params.mArtist = ((mArtist != null) ? mArtist : "");
			params.mTitle = ((mTitle != null) ? mTitle : "");
			
			return params;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(mArtist);
			dest.writeString(mTitle);
		}		
	}
	
	public static class PhraseRequest extends Request {
		public static final Parcelable.Creator<PhraseRequest> CREATOR = new Parcelable.Creator<PhraseRequest>() {

			public PhraseRequest createFromParcel(Parcel source) {
				return new PhraseRequest(source);
			}

			public PhraseRequest[] newArray(int size) {
				return new PhraseRequest[size];
			}
		};	
		
		public String mPhrase = null;
		
		public PhraseRequest() {}
		
		public PhraseRequest(Parcel source) {
			super(source);
			mPhrase = source.readString();
		}
		
		public PhraseRequest(String phrase, String deviceId)
		{
			mPhrase = phrase;
			mDeviceId = deviceId;
		}

		@Override
		protected CommonParams toTaskParams()
		{
			PhraseParams params = new PhraseParams();
			
			params.mPageNumber = mPageNumber;
			params.mDeviceId = mDeviceId;
			params.mPhrase = ((mPhrase != null) ? mPhrase : "");
			
			return params;
		}		
				
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(mPhrase);
		}		
	}	
	
	/**
	 * Query state shared by both search kinds: the page number that startNextPageLoading advances
	 * and the device id sent with every request.
	 */
	public abstract static class Request
			implements Parcelable, Cloneable {
		public int mPageNumber = 0;
		public String mDeviceId = null;
		
		public Request() {}
		
		public Request(Parcel source) {
			mPageNumber = source.readInt();
			mDeviceId = source.readString();
		}
		
		/**
		 * Shallow copy through Object.clone; since the fields are ints and Strings, the copy no
		 * longer follows field changes on the original. Request implements Cloneable, so the catch
		 * cannot be reached.
		 */
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError();
			}
		}		
		
		public int describeContents() {
			return 0;
		}

		/**
		 * Called by startLoading for every load, so the params always carry the current page
		 * number.
		 */
		protected abstract CommonParams toTaskParams();
		
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mPageNumber);
			dest.writeString(mDeviceId);
		}
	}	

	public static class LyricsParcelableState
			extends DynamicBaseAdapter.ParcelableState<LyricsSearchResult> {
		
		public static final Parcelable.Creator<LyricsParcelableState> CREATOR = new Parcelable.Creator<LyricsParcelableState>() {

			public LyricsParcelableState createFromParcel(Parcel source) {
				return new LyricsParcelableState(source);
			}

			public LyricsParcelableState[] newArray(int size) {
				return new LyricsParcelableState[size];
			}
		};
		
		private Request mRequest = null;
		private boolean mIsTaskActive = false;
		
		public LyricsParcelableState(LyricsSearchAdapter adapter) {
			super(adapter);
			mRequest = adapter.mRequest;
			mIsTaskActive = adapter.isSearchInProgress();
		}

		public LyricsParcelableState(Parcel source) {
			super(source);
			// readParcelable uses the class name that writeParcelable stored, so an
			// ArtistTitleRequest or PhraseRequest is rebuilt as the same subclass through its own
			// CREATOR.
			mRequest = source.readParcelable(Request.class.getClassLoader());
			mIsTaskActive = (source.readByte() == 1);
		}
		
		public int describeContents() {
			return 0;
		}
		
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(mRequest, flags);
			// The boolean is stored as one byte, 1 or 0, and the Parcel constructor reads it back
			// by comparing with 1.
			dest.writeByte((byte) (mIsTaskActive ? 1 : 0));
		}
	}

	private Request mRequest = null;
	private LyricsSearchTask mSearchTask = null;

	public LyricsSearchAdapter(Context context, Request request) {
		super(context);
		// Cloning means page increments made here do not change the caller's object, and later
		// edits by the caller do not change this adapter.
		mRequest = (Request) request.clone();
	}

	public LyricsSearchAdapter(Context context, LyricsParcelableState state) {
		super(context, state);
		mRequest = state.mRequest;
		// A search that was running when the state was saved is started again for the saved page
		// number; reloading does not advance the page.
		if (state.mIsTaskActive) {
			startReloading();
		}
	}

	@Override
	public LyricsParcelableState getParcelableState() {
		return new LyricsParcelableState(this);
	}
 
	protected final Request getRequest() {
		return mRequest;
	}
	
	protected final boolean isSearchInProgress() {
		return (mSearchTask != null) && !mSearchTask.isCancelled();
	}

	/**
	 * For a non-null result, appends its rows and passes 2 to setLastItem when the server reported
	 * more pages, 0 otherwise. Null, which the task returns after every attempt has failed, passes
	 * 1. An override replaces all of this.
	 */
	protected void onSearchFinished(LyricsSearchResults results) {
		if (results != null) {
			appendItems(results.mResults);
			setLastItem(results.mHasMore ? 2 : 0);
		} else {
			setLastItem(1);
		}
	}

	protected void onSearchStarted() {}
	
	/**
	 * Both public callers check that mSearchTask is null before calling this, and the assertion
	 * catches any other path.
	 */
	private final void startLoading() {
		if (mSearchTask != null) {
			throw new AssertionError();
		}
		
		LyricsSearchTaskParams.CommonParams params = mRequest.toTaskParams();
		params.mListener = new LyricsSearchTask.SearchResultListener() {
			public void onLyricsSearchResult(LyricsSearchTask task,
					LyricsSearchResults results) {
				// Clearing the task before onSearchFinished lets that callback, or code it
				// triggers, call startNextPageLoading or startReloading without hitting the
				// assertion in startLoading.
				mSearchTask = null;
				onSearchFinished(results);
			}
		};
		
		mSearchTask = new LyricsSearchTask();
		mSearchTask.execute(params);
		// Called after execute, so this value stays until onSearchFinished replaces it.
		setLastItem(3);
		onSearchStarted();
	}
	
	public final void startNextPageLoading() {
		if (mSearchTask == null) {
			// The page advances before the load, so a request that starts at page 0 fetches page 1
			// on the first call.
			mRequest.mPageNumber += 1;
			startLoading();
		}
	}
	
	public final void startReloading() {
		if (mSearchTask == null) {
			startLoading();
		}
	}
	
	public final void stopLoading() {
		if (mSearchTask != null) {
			// onPostExecute skips cancelled tasks, so the listener never clears mSearchTask after
			// this. Clearing it here is what lets a new load start.
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
	}	
}
