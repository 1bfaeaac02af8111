package com.pelvazo.common.media.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelvazo.common.cache.BitmapCache;
import com.pelvazo.common.concurrent.AndroidThreadFactory;
import com.pelvazo.common.view.AbsAlbumView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An AlbumArtController is responsible for emitting requests for art. This includes all logic from
 * checking caches for the album art to performing network lookups and making the art cached for
 * use next time.
 */
public class AlbumArtController
{

	private final LinkedBlockingQueue<Runnable> mWorkQueue; // making this a field to keep a ref to it
	private final ExecutorService mThreadPool;

	private final FileCacheManager mFileCacheManager;
	private final MediaStoreLoader mMediaStoreLoader;
	private final NetworkAlbumArtLoader mNetworkAlbumArtLoader;

	// I feel a bit uncomfortable about this, but the worst case is that we have two controllers in
	// memory but only one in use. I want to force the BitmapCache to be static. Further, lazy loading
	// can be added later if to avoid wasting heap.
	// FIXME: why is this 512000? Is that very precise or likely much more than we really want?
	private final static BitmapCache sBitmapCache = new BitmapCache(500, 512000);


	public AlbumArtController(Context context)
	{
		mWorkQueue = new LinkedBlockingQueue<Runnable>();
		mFileCacheManager = new FileCacheManager();
		mMediaStoreLoader = new MediaStoreLoader(context);
		mNetworkAlbumArtLoader = new NetworkAlbumArtLoader();
		// TODO: use a bounded queue here!
		mThreadPool = new ThreadPoolExecutor(5, 5, 30, TimeUnit.SECONDS, mWorkQueue, 
				new AndroidThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND));
	}
	
	
	// we use this to keep a ref to the ongoing request so that we can cancel it if necessary
	private AlbumArtRequest mCurrentRequest;

	
	public Bitmap getMemCachedArt(AlbumArtRequest request)
	{
		return sBitmapCache.get(request.getCacheId());
	}

	// TODO: make it so that this is automatically cached events fetched by AlbumArtController)
	public Bitmap getMemCachedArt(String albumKey)
	{
		return sBitmapCache.get(albumKey);
	}
	
	// TODO: make it so that this is automatically set after success (see TODO for previous method)
	public void addToMemoryCache(String albumKey, Bitmap bitmap)
	{
		sBitmapCache.put(albumKey, bitmap);
	}

	
	/**
	 * Synchronously retrieves album art from the filesystem cache or the media store, without
	 * any network lookup. The request's data mode is overwritten for this.
	 */
	public Bitmap getLocalArt(AlbumArtRequest request)
	{
		// FIXME we probably need to get these down to just one memcache checks -
		// rather than having to both check memory and, if not, check filesystem.
		request.setDataMode(3);
		FetchJob instaRun = new FetchJob(request);
		instaRun.run();
		return instaRun.getBitmap();
	}

	/**
	 * Start an asynchronous fetch of the album art in the background. If necessary, retrieves data
	 * from local caches or network stores on background threads. Requests are put onto a separate
	 * worker queue for each instance of the controller. 
	 */
	public void startAsyncFetch(AlbumArtRequest request)
	{
		mThreadPool.submit(new FetchJob(request));
	}

	public void cancelAsyncFetch(AlbumArtRequest request)
	{
		// the queue holds the submitted jobs, not requests, so this removes nothing
		mWorkQueue.remove(request);
		// mark the request cancelled so a queued or running job skips its remaining work
		request.cancel();
		// or interrupt current request, if this one is active  
		if(mCurrentRequest != null && mCurrentRequest.equals(request)) {
			mCurrentRequest.cancel();
		}
	}
	
	
	// this allows us to do what we need to do with the new data; it could have come from any source
	private class FetchJob implements Runnable
	{
		private Bitmap _bitmap = null;
		private final AlbumArtRequest _request;
		
		public FetchJob(AlbumArtRequest request)
		{
			_request = request;
		}
		
		
		public Bitmap getBitmap()
		{
			return _bitmap;
		}

		
		@Override
		public void run()
		{
			mCurrentRequest = _request; // update this worker's current job id
			
			// check FS cache (mode bit 2)
			if(!_request.isCancelled() && AbsAlbumView.allowsMode(2, _request.getDataMode())
					&& mFileCacheManager.isCached(_request))
			{
Log.d("DEBUGDEBUG", "ALBUM ART IS FS CACHED " + _request.getArtist() + ":" + _request.getAlbum());
				_bitmap = mFileCacheManager.readFromCache(_request);
				if(_bitmap != null) {
					sBitmapCache.put(_request.getCacheId(), _bitmap);
					_request.notifyListeners(_request, _bitmap);
					return;
				}
			}
			
			// load from MediaStore (mode bit 1): (this is pretty fast)
			if(!_request.isCancelled()) {
				if(AbsAlbumView.allowsMode(1, _request.getDataMode())) {
					_bitmap = mMediaStoreLoader.readFromCache(_request);
				}
				if(_bitmap != null) {
Log.d("DEBUGDEBUG", "GOT ALBUM ART FROM MEDIA STORE " + _request.getArtist() + ":" + _request.getAlbum());
					// FIXME TODO: if (and only if) art reflection is set for this guy, scale-and-reflect then update fs cache with reflected version
					Bitmap scaledBitmap = mFileCacheManager.scaleAndWriteToCache(_request, _bitmap);
					// when the file cache cannot be written (e.g. no storage), the art goes out unscaled
					if (scaledBitmap == null) scaledBitmap = _bitmap;
					sBitmapCache.put(_request.getCacheId(), scaledBitmap);
					_request.notifyListeners(_request, scaledBitmap);
				}
				else {
					if(!_request.isCancelled()) {
						// load from network (mode bit 4)
						if(AbsAlbumView.allowsMode(4, _request.getDataMode())) {
							_bitmap = mNetworkAlbumArtLoader.readFromNetwork(_request);
						}
							
						if(_bitmap != null) {
Log.d("DEBUGDEBUG", "GOT ALBUM ART FROM THE NETWORK STORE " + _request.getArtist() + ":" + _request.getAlbum());
							// NOTE: we need to send the AlbumArtRequest too, so we can avoid showing the wrong stuff if the view has been recycled
							Bitmap scaledBitmap = mFileCacheManager.scaleAndWriteToCache(_request, _bitmap);
							if (scaledBitmap == null) scaledBitmap = _bitmap;
							sBitmapCache.put(_request.getCacheId(), scaledBitmap);
							_request.notifyListeners(_request, scaledBitmap);
						}
						else {
Log.d("DEBUGDEBUG", "ALBUM ART WAS NOT FOUND: " + _request.getArtist() + ":" + _request.getAlbum());
						}
					}
				}
			}
		}
	}
}
