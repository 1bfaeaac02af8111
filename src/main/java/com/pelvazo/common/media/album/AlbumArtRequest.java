package com.pelvazo.common.media.album;

import android.graphics.Bitmap;

import com.pelvazo.common.StringUtils;
import com.pelvazo.common.model.Song;

import java.util.ArrayList;

/**
 * An AlbumArtRequest contains all necessary data for retrieving, scaling, and optionally reflecting
 * album art.
 */
public class AlbumArtRequest
{
	
	private int mMediaStoreRetryCount = 2; // two retries by default
	
	private final int mAlbumId;
	private final String mArtist;
	private final String mAlbum;
	private final int mWidth;
	private final int mHeight;
	
	private boolean mReflectArt = false;
	
	private boolean mCancelled = false;

	private String mMediaStoreCache = null;
	
	// data mode bit field, checked by the controller for each source
	private int mDataMode = 3;

	private final ArrayList<OnRequestCompletedListener> mListeners = new ArrayList<OnRequestCompletedListener>();
	
	
	public AlbumArtRequest(int albumId, String artist, String album, int width, int height)
	{
		mAlbumId = albumId;
		mArtist = artist;
		mAlbum = album;
		mWidth = width;
		mHeight = height;
	}

	public AlbumArtRequest(Song song, int width, int height)
	{
		mAlbumId = song.album_id;
		mArtist = song.artist;
		mAlbum = song.album;
		mWidth = width;
		mHeight = height;
	}

	
	
	
	
	public void notifyListeners(AlbumArtRequest request, Bitmap bitmap)
	{
		if (!mCancelled) {
			for(OnRequestCompletedListener listener: mListeners) {
				listener.onRequestComplete(request, bitmap);
			}
		}
	}
	
	public int getDataMode()
	{
		return mDataMode;
	}

	
	public void setDataMode(int mode)
	{
		// XXX: should we do some kind of validation here and in ctor?
		mDataMode = mode;
	}


	public void addRequestListener(OnRequestCompletedListener listener)
	{
		mListeners.add(listener);
	}

	public int getAlbumId() {
		return mAlbumId;
	}

	
	public String getArtist()
	{
		return mArtist;
	}

	
	public String getAlbum()
	{
		return mAlbum;
	}

	
	public int getWidth()
	{
		return mWidth;
	}

	
	public int getHeight()
	{
		return mHeight;
	}

	
	// for network lookups and the like
	public String getFullSizeCacheId()
	{
		ArrayList<String> parts = new ArrayList<String>(3);
		// 0: artist+album hashCode
		parts.add(0, Integer.toString((mArtist + mAlbum).hashCode()));
		// 1: flags
		parts.add(1, getFlags());
		// 2: "fullsize"
		parts.add(2, "fullsize");
		return StringUtils.implode(parts, "-");
	}
	
	public String getCacheId()
	{
		ArrayList<String> parts = new ArrayList<String>(3);
		// 0: artist+album hashCode
		parts.add(0, Integer.toString((mArtist + mAlbum).hashCode())); // FIXME: should this be cached in/by control??
		// 1: flags
		parts.add(1, getFlags());
		// 2: dimens
		parts.add(2, getDimens());
		return StringUtils.implode(parts, "-");
	}
	
	private String getDimens()
	{
		if(mWidth == 0 || mHeight == 0) {
			return "fullsize";
		}
		return mWidth + "x" + mHeight;
	}


	private String getFlags()
	{
		StringBuilder sb = new StringBuilder();
		
		// 0th flag: reflection:
		if(mReflectArt) {
			sb.append("r");
		}
		else { // explicitly not a reflected image
			sb.append("n");
		}
		return sb.toString();
	}

	public void setArtReflectionEnabled()
	{
		mReflectArt = true;
	}


	public String getMediaStoreCache()
	{
		return mMediaStoreCache;
	}


	public void setMediaStoreCache(String path)
	{
		mMediaStoreCache = path;
	}
	
	public void cancel()
	{
		mCancelled = true;
	}
	
	public boolean isCancelled()
	{
		return mCancelled;
	}

	public interface OnRequestCompletedListener
	{
		/**
		 * This method call includes the original request. The original request should be compared
		 * with any requests sent by the view (to determine recycling). This is necessary, in order
		 * to not show bitmaps after the view has been recycled and used to request another bitmap.
		 * 
		 * @param request 	The original AlbumArtRequest.
		 * @param data 		The retrieved bitmap.
		 */
		public void onRequestComplete(AlbumArtRequest request, Bitmap data);
	}

	public int getMediaStoreRetryCount()
	{
		return mMediaStoreRetryCount;
	}

	/**
	 * Sets the media store retry count. Sane values are {@code >= 0}. Note: there is no timeout
	 * property for the actual media store queries. A retry count of {@code 0} means that if the
	 * media store query fails once, we will fall back to network.
	 * 
	 * @param retryCount
	 */
	public void setMediaStoreRetryCount(int retryCount)
	{
		mMediaStoreRetryCount = retryCount;
	}

}
