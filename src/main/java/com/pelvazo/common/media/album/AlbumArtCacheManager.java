/*
 * Loads album art bitmaps for requests and keeps them in an in-memory map keyed by cache id, which
 * every instance shares because the map is static. A request is served from disk when a full-size
 * file exists; otherwise it goes to a media store loader, whose completion callback fills the map
 * and writes the file cache. Callers poll hasDataChanged to learn that new bitmaps arrived, then
 * fetch them with getMemCached.
 */
package com.pelvazo.common.media.album;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvazo.common.Log;

import java.util.HashMap;

@Deprecated
public class AlbumArtCacheManager implements AlbumArtRequest.OnRequestCompletedListener {

	private final MediaStoreLoader mMediaStoreLoader;
	private final HashMap<String, Boolean> mCurrentRequests = new HashMap<String, Boolean>();
	private final FileCacheManager mFileCacheManager = new FileCacheManager();
	private boolean mDataChanged = false;
	/**
	 * Static, so bitmaps loaded through one manager are visible to every other; nothing here ever
	 * removes an entry.
	 */
	private static HashMap<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>();
	
	
	public AlbumArtCacheManager(Context context) {
		mMediaStoreLoader = new MediaStoreLoader(context);
	}
	
	public static AlbumArtRequest initRequest(int id, String artist, String album, int width, int height) {
		return new AlbumArtRequest(id, artist, album, width, height);
	}
	
	public Bitmap getMemCached(AlbumArtRequest request) {
		return mBitmapCache.get(request.getCacheId());
	}
	
	/**
	 * Read-and-clear: returns true once after one or more bitmaps were stored, then false until
	 * the next store.
	 */
	public boolean hasDataChanged() {
		boolean changed = false;
		if(mDataChanged) {
			changed = true;
			mDataChanged = false;
		}
		return changed;
	}
	
	public boolean isMemCached(AlbumArtRequest request) {
		return mBitmapCache.containsKey(request.getCacheId());
	}
	
	@Override
	public void onRequestComplete(AlbumArtRequest request, Bitmap bitmap) {
		if(bitmap != null) {
			Log.d("DEBUGDEBUG", "loading bitmap from media store cache");
			mCurrentRequests.remove(request.getCacheId());
			mBitmapCache.put(request.getCacheId(), bitmap);
			mDataChanged = true;
			mFileCacheManager.writeToCache(request, bitmap);
		}
	}
	
	public void requestAlbumArt(AlbumArtRequest request) {
		if(!mCurrentRequests.containsKey(request.getCacheId())){
			// Only the full-size file is checked here; readFromCache then picks the exact-size
			// file or scales the full-size one.
			if(mFileCacheManager.isCached(request)) {
				Log.d("DEBUGDEBUG", "loading bitmap from fs cache");
				mBitmapCache.put(request.getCacheId(), mFileCacheManager.readFromCache(request));
				mDataChanged = true;
				mCurrentRequests.remove(request.getCacheId());
			} else {
				// A request without a media store source gets no art and no callback.
				if(request.getMediaStoreCache() != null) {
					Log.d("DEBUGDEBUG", "requesting art from media store for: "+request.getAlbum());
					request.addRequestListener(this);
					mMediaStoreLoader.readFromCache(request);
				}
			}
		}
	}
	
	public void shutdown() {

	}
	
	
}
