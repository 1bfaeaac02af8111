/*
 * Holds the settings for a media search: bit flags for which areas to search, and a base class
 * with context, retry limit, area mask and result listener that the phrase variant extends with
 * search text.
 */
package com.pelvazo.common.media.search;

import android.content.Context;

public class MediaSearchTaskParams {

	//search areas flags
	public static final int SEARCH_AREA_LOACAL = 0x0001;
	public static final int SEARCH_AREA_SHOUTCAST = 0x0002;
	public static final int SEARCH_AREA_LASTFM = 0x0004;
	

	private static final int DEFAULT_MAX_RETRIES_COUNT = 3;
	
	public abstract static class CommonParams {
		public Context mContext = null;
		public int mMaxRetriesCount = DEFAULT_MAX_RETRIES_COUNT;
		public int mSerachAreas = SEARCH_AREA_LOACAL;
		public MediaSearchTask.SearchResultListener mListener = null;
	}

	public static final class PhraseParams extends CommonParams {
		public String mPhrase = null;
	}
}
