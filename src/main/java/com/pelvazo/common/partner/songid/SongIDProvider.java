package com.pelvazo.common.partner.songid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A song identification service: records a clip, sends it to the service and keeps the history
 * of past searches.
 */
public interface SongIDProvider {

	/**
	 * The recorder for the next clip.
	 */
	AudioRecorder getRecorder();

	/**
	 * The view shown while recording and searching. It may implement ProgressView.
	 */
	View getProgressView(Context ctx);

	/**
	 * Past searches, newest first.
	 */
	SearchResults[] getSearchHistory(Context ctx);

	/**
	 * Sends the recording at recording_path and returns what the service found.
	 */
	SearchResults getSearchResults(Context ctx, String recording_path, boolean hasCustomAds);

	/**
	 * Sends the recording of an earlier search again.
	 */
	SearchResults retryPreviousSearch(Context ctx, SearchResults results, boolean hasCustomAds);

	/**
	 * Told of each song whose search is dropped from the history.
	 */
	void setOnResultDeletedListener(OnResultDeletedListener listener);

	Drawable getBrandLogoDrawable(Context ctx);
}
