/*
 * Runs a media search off the calling thread and hands the array of found items to a listener.
 * doInBackground repeats doSearch, up to the configured retry count, until one attempt returns
 * non-null. Each attempt checks the area bit flags, checks for interruption between areas, and
 * turns any Exception into a null result. onPostExecute logs the outcome and calls the listener
 * only if the task was not cancelled, passing null when every attempt failed.
 */
package com.pelvazo.common.media.search;

import android.util.Log;

import com.pelvazo.common.concurrent.AbsAsyncTask;

import java.util.ArrayList;

public class MediaSearchTask extends AbsAsyncTask<MediaSearchTaskParams.CommonParams, Integer, MediaSearchItems.AbsItem[]> {
	
	/**
	 * Set from the parameters inside doInBackground and read later in onPostExecute, so it stays
	 * null until the background step has started.
	 */
	private SearchResultListener mListener = null;

	@Override
	public MediaSearchItems.AbsItem[] doInBackground(MediaSearchTaskParams.CommonParams... params) {
		mListener = params[0].mListener;
		MediaSearchItems.AbsItem[] items = null;
		// With a retry count of 0 or less the loop never runs and the result is null; e.g. with a
		// count of 3 and two failed attempts, the third attempt's array is returned.
		for (int i=0; i<params[0].mMaxRetriesCount; i++) {
			items = doSearch(params[0]);
			if (null != items)
				return items;
		}
		Log.e("PelvaZo", "MediaSearchTask: Failed to search media - return null");
		return null;
	}

	private MediaSearchItems.AbsItem[] doSearch(MediaSearchTaskParams.CommonParams params) {
		try {
			// Areas are bit flags: 1 selects the local step, 2 the Shoutcast step and 4 the
			// Last.fm step; e.g. a value of 5 runs the local and Last.fm steps.
			ArrayList<MediaSearchItems.AbsItem> items = new ArrayList<MediaSearchItems.AbsItem>();
			
			// local media
			if ((params.mSerachAreas & 1) != 0) {
				searchLocal(params, items);
			}
			
			// An interrupt raises InterruptedException, which the catch below turns into a null
			// result, so doInBackground may try again.
			if (Thread.currentThread().isInterrupted() == true)
				throw new InterruptedException();
			
			// Shoutcast
			if ((params.mSerachAreas & 2) != 0) {
				searchShoutcast(params, items);
			}
	
			if (Thread.currentThread().isInterrupted() == true)
				throw new InterruptedException();			
			
			// Last.fm
			if ((params.mSerachAreas & 4) != 0) {
				searchLastFM(params, items);
			}
			
			if (Thread.currentThread().isInterrupted() == true)
				throw new InterruptedException();
			
			// A successful attempt returns an array, possibly empty, and that stops the retry
			// loop.
			MediaSearchItems.AbsItem[] res = new MediaSearchItems.AbsItem[items.size()];
			items.toArray(res);
			return res;
		} catch (Exception e) {
			Log.d("PelvaZo", "MediaSearchTask: Failed to search media: " + e);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(MediaSearchItems.AbsItem[] result) {
		super.onPostExecute(result);
		// A cancelled task never reaches the listener.
		if (isCancelled() == false) {
			if (result != null)
				Log.d("PelvaZo", "MediaSearchTask: Found media: " + result.length);
			else
				Log.d("PelvaZo", "MediaSearchTask: Failed to search media");
			if (mListener!=null) 
				mListener.onMediaSearchResult(this, result);
		}
	}

	private void searchLocal(MediaSearchTaskParams.CommonParams params, ArrayList<MediaSearchItems.AbsItem> items) throws Exception {
		// Requires phrase parameters; AssertionError is an Error rather than an Exception, so
		// doSearch's catch does not absorb it.
		if (!(params instanceof  MediaSearchTaskParams.PhraseParams)) throw new AssertionError();
		MediaSearchTaskParams.PhraseParams p = (MediaSearchTaskParams.PhraseParams) params;
		MediaSerchEngine.searchLocalByPhrase(p.mContext, p.mPhrase, items);
	}
	
	private void searchShoutcast(MediaSearchTaskParams.CommonParams params, ArrayList<MediaSearchItems.AbsItem> items) throws Exception {
		// only checks the parameters, adds no items
		if (!(params instanceof  MediaSearchTaskParams.PhraseParams)) throw new AssertionError();
	}
	
	private void searchLastFM(MediaSearchTaskParams.CommonParams params, ArrayList<MediaSearchItems.AbsItem> items) throws Exception {
		// only checks the parameters, adds no items
		if (!(params instanceof  MediaSearchTaskParams.PhraseParams)) throw new AssertionError();
	}

	/**
	 * Receives the task together with the items, which are null when every attempt failed.
	 */
	public interface SearchResultListener {
		public void onMediaSearchResult(MediaSearchTask task, MediaSearchItems.AbsItem[] items);
	}

}
