package com.pelvazo.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvazo.common.AlbumArt;
import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MediaStoreUtils;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.util.BitmapUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * This class is deprecated and not maintained.
 * 
 * This class shows an album art for songs.
 * It tries the mediastore, then the sdcard cache, then the network.
 * 
 * need to override getAppName to return the application name to be used in logs
 */
@Deprecated
public abstract class AlbumViewAbs extends ImageView {
	public static final int DATA_MODE_NONE = 0;
	public static final int DATA_MODE_MEDIASTORE = 1;
	public static final int DATA_MODE_SDCARD_CACHE = 2;
	public static final int DATA_MODE_LOCAL = 3;
	public static final int DATA_MODE_NETWORK = 4;
	public static final int DATA_MODE_ALL = 7;
	private static final int C_MSG_POSTSIZED = 10;
	
	private ImageSetListener mImageSetListener = null;
	public int ID;
	private int mDefaultArtResId = 0;
	private int mDataModeFlag = DATA_MODE_MEDIASTORE | DATA_MODE_SDCARD_CACHE;
	private boolean mSaveCache = true;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mCacheByAlbumId = false;
	/**
	 * if set to true, will mirror the image vertically below itself with a fade effect
	 */
	protected boolean useReflectionImage = false;
	protected ProgressBar mLoadingProgress = null;
	private AlbumArt mArt;
	private AlbumArt.RetrieveAlbumArtTask mCurrentTask;
	
	/** Cache specific to the class. Implemented as static, so all instances refer to the same cache by default. */ 
	private static final PrivateCache cDefaultPrivateCache = new PrivateCache(false);
	private PrivateCache mPrivateCache;
	
	public static class PrivateCache extends HashMap<String, PrivateCacheElement> {
		private static final long serialVersionUID = 3663417921723705664L;
		private boolean mCacheNulls = false;
		public PrivateCache(boolean cacheNulls) {
			mCacheNulls = cacheNulls;
		}
		@Override
		public void clear() {
			super.clear();
		}
	}
	
	/**
	 * Holds the bitmap softly. A null bitmap marks a lookup that found nothing.
	 */
	public static class PrivateCacheElement extends SoftReference<Bitmap> {
		public boolean failedToGetImage = false;
		public PrivateCacheElement(Bitmap bitmap) {
			super(bitmap);
			failedToGetImage = bitmap == null;
		}
	}
	
	
	/**
	 * When sized, and last song could not be drawn - will draw it.
	 */
	protected Handler mWaitTillSized = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlbumArt art = (AlbumArt)msg.obj;
			switch(msg.what) {
			case(C_MSG_POSTSIZED):
				// check if got sized
				if (isSized()) {
					setAlbumArt(art);
				}
				else {
					postponeSetSong(art);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Listener - getting called after image was really set. Extending classes can hook to it to do further customizations 
	 *
	 */
	public interface ImageSetListener {
		public void onImageSet(AlbumViewAbs img, int resid);
		public void onImageSet(AlbumViewAbs img, Bitmap bmp);
	}
	
	protected abstract String getAppName();
	
	/**
	 * Constructor for inflating in java code
	 * @param context
	 */
	public AlbumViewAbs(Context context) {
		this(context, null);
	}
	
	/**
	 * Constructor for inflating from xml 
	 * @param context
	 * @param attrs
	 */
	public AlbumViewAbs(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Constructor for inflating from xml with style
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AlbumViewAbs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setImageFromResource();
		setPrivateCache(cDefaultPrivateCache);
	}
	
	private boolean allowsMode(int mode) {
		// True only when every bit of mode is set in the flag. For example, with flag 3 and mode
		// 4, 4 & 3 = 0, so the result is false. Mode 0 always passes.
		return (mode == (mode & this.mDataModeFlag));
	}
	
	private void applyDefaultImage() {
		setImageFromResource();
		if (mImageSetListener != null) {
			mImageSetListener.onImageSet(this, mDefaultArtResId);
		}
	}
	
	private void applyFoundImage(Bitmap image) {
		if (useReflectionImage) {
			setImageBitmap(BitmapUtil.getReflectedBitmap(image));
		}
		else {
			setImageBitmap(image);
		}
		if (mImageSetListener != null) {
			mImageSetListener.onImageSet(this, image);
		}
	}
	
	/**
	 * will call set song in a bit later. not needed to be called explicitly.
	 */
	private void postponeSetSong(AlbumArt art) {
		// Polls every 20 ms until onSizeChanged gives a positive size. The key and the scaling
		// both depend on that size.
		this.mWaitTillSized.sendMessageDelayed(mWaitTillSized.obtainMessage(C_MSG_POSTSIZED, -1, -1, art), 20);
	}
	
	private void setImageFromResource() {
		if (useReflectionImage) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), mDefaultArtResId);
			setImageBitmap(BitmapUtil.getReflectedBitmap(bmp));
		}
		else {
			setImageResource(mDefaultArtResId);
		}
	}
	
	/**
	 * Cache postfix, chosen by the size of the view
	 * @return
	 */
	protected String getCachePostfix() { 
		// "thumb" is chosen if either side is under 160. For example, 200x120 gives "thumb" and
		// 160x160 gives "plain".
		return ((160 > mWidth) || (160 > mHeight)) ? "thumb" : "plain";
	}
	
	public int getDataModeFlag() {
		return mDataModeFlag;
	}
	
	protected PrivateCacheElement getFromPrivateCache(String key) {
		PrivateCacheElement result = null;
		if (mPrivateCache != null) {
			// The cache is shared by every instance by default, so each access locks on it. A null
			// cache turns all caching into a no-op.
			synchronized (mPrivateCache) {
				result = mPrivateCache.get(key);
			}			
		}		
		return result;
	}
	
	public ImageSetListener getImageSetListener() {
		return mImageSetListener;
	}
	
	protected boolean hasInPrivateCache(String key) {
		boolean result = false;
		if (mPrivateCache != null) {
			synchronized (mPrivateCache) {
				result = mPrivateCache.keySet().contains(key);
			}			
		}
		return result;
	}
	
	protected void hideLoadingProgress() {
		if (mLoadingProgress != null) {
			mLoadingProgress.setVisibility(View.GONE);
		}
	}
	
	public ProgressBar isShowingLoadProgress() {
		return mLoadingProgress;
	}
	
	protected boolean isSized() {
		return ((mWidth > 0) && (mHeight > 0));
	}
	
	protected String makePrivateCacheKey(Song song) {
		String key = "";
		// The album key is used only when setCacheByAlbumId(true) was called and album_id is
		// positive. Otherwise the song id is used, or a hash of artist, title and album when there
		// is no id.
		if ((song.album_id > 0) && mCacheByAlbumId) { 
			key = "album" + "-" + song.album_id;
		}
		else if (song.song_id > 0) {
			key = "song" + "-" + song.song_id;
		}
		else {
			key = StringUtils.md5String(song.artist + song.title + song.album);
		}
		// The view size is part of the key, so the same song at two sizes gets separate entries,
		// for example "song-42:96x96".
		key = key + ":" + mWidth + "x" + mHeight; 
		return key;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the bitmap reference while the view is off screen.
		setImageBitmap(null);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restores the image dropped in onDetachedFromWindow.
		if (getDrawable() == null) {
			if ((mArt != null) && isSized()) {
				setAlbumArt(mArt);
			}
			else {
				applyDefaultImage();
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		
		// if height can be whatever 
		if ((MeasureSpec.UNSPECIFIED == hmode || MeasureSpec.AT_MOST == hmode)
			    // but the width is to be exactly Width 
				&& (MeasureSpec.EXACTLY == wmode)) {
			
			// set height to be same as width 
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// A view with an exact width and a flexible height is made square.
			setMeasuredDimension(width, width);
		}
		else {
			// otherwise do whatever
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if ((w > 0) && (h > 0)) {
			// Padding is removed so that sizes and keys describe the image area. A zero size keeps
			// the previous values, so isSized stays false until a real layout.
			mWidth = w - getPaddingLeft() - getPaddingRight();
			mHeight = h - getPaddingTop() - getPaddingBottom();
		}
	}
	
	protected void putToPrivateCache(String key, PrivateCacheElement element) {
		if ((mPrivateCache != null) && StringUtils.hasChars(key)) {
			synchronized (mPrivateCache) {
				// A failed lookup is stored only when the cache was built with cacheNulls true.
				// The shared default cache is not, so with it the failedToGetImage branch in
				// setAlbumArt is never reached.
				if (element.failedToGetImage) {
					// failed lookups are cached only if the cache allows it
					if (mPrivateCache.mCacheNulls) {
						mPrivateCache.put(key, element);
					}
				}
				else {
					mPrivateCache.put(key, element);
				}
			}
		}
	}
	
	/**
	 * Hooks new task for retrieving the AlbumArt
	 * @param albumArt
	 */
	protected void setAlbumArt(AlbumArt albumArt) {
		showLoadingProgress();
		boolean tryMore = true;
		// lookup in private cache, so that if the same artist-title-album goes by twice, we use value found previously 
		String key = makePrivateCacheKey(albumArt.getSong());
		PrivateCacheElement cachedimage = getFromPrivateCache(key);
		if (cachedimage != null) {
			if (cachedimage.failedToGetImage) {
				tryMore = false;
				mArt = albumArt;
				hideLoadingProgress();
				applyDefaultImage();
			}
			else if (cachedimage.get() != null) {
				tryMore = false;
				mArt = albumArt;
				Log.d("MediaApp", "set image from local cache. key " + key);
				
				hideLoadingProgress();
				applyFoundImage(cachedimage.get());
			}
		}
		if (tryMore) {
			// mArt stays null until a task delivers an image; applyImageFromStorage then sets it
			// from that task.
			mArt = null;
			applyDefaultImage();
			tryNextStorage(albumArt, DATA_MODE_NONE);
		}
	}

	/**
	 * If set to true, will use album_id for the private cache key
	 * @param cache
	 */
	public void setCacheByAlbumId(boolean cache) {
		this.mCacheByAlbumId = cache;
	}
	
	public void setDataModeFlag(int mode) { 
		mDataModeFlag = mode;
	}
	
	/**
	 * Set image to use when no album art is available
	 * @param resId
	 */
	public void setDefaultArtResId(int resId) {
		setDefaultArtResId(resId, false);
	}
	
	public void setDefaultArtResId(int resId, boolean applyFormerImage) {
		mDefaultArtResId = resId;
		if (applyFormerImage) {
			mArt = null;
			applyDefaultImage();
		}
	}

	public void setImageSetListener(ImageSetListener listener) {
		this.mImageSetListener = listener;
	}
	
	public void setPrivateCache(PrivateCache cache) {
		this.mPrivateCache = cache;
	}
	
	public void setReflectionShowFlag(boolean flag) {
	    this.useReflectionImage = flag;
	}
	
	public void setSaveCache(boolean flag) {
		this.mSaveCache = flag;
	}
	
	public void setShowLoadProgress(ProgressBar prog) {
		mLoadingProgress = prog;
	}

	public void setSong(Song song) {
		setSong(song, null);
	}
	
	/**
	 * entry point for hooking to new song
	 * @param song
	 */
	public void setSong(Song song, String fsSource) {
		// A pending postponed message and the running task both belong to the previous
		// song. Removing the message and cancelling the task stops either one from
		// applying its image over the new song. Task callbacks check isCancelled.
		mWaitTillSized.removeMessages(C_MSG_POSTSIZED);
		// remove current task if there is one
		if (mCurrentTask != null) {
			mCurrentTask.cancel();
			mCurrentTask = null;
		}
		
		if (song == null) {
			mArt = null;
			applyDefaultImage();
		}
		else {
			boolean songHasValidArtist = MediaStoreUtils.isStringValidMetaData(song.artist);
			boolean songHasValidTitle = MediaStoreUtils.isStringValidMetaData(song.title);
			boolean songHasValidAlbum = MediaStoreUtils.isStringValidMetaData(song.album);
			
			// A song needs a valid artist plus a valid title or album. Anything less shows the
			// default art without any lookup.
			if (!songHasValidArtist || (!songHasValidTitle && !songHasValidAlbum)) {
				mArt = null;
				applyDefaultImage();
			}
			else { 
				if (!isSized()) {					
					postponeSetSong(new AlbumArt(song, fsSource));					
				}
				else {
					setAlbumArt(new AlbumArt(song, fsSource));
				}
			}
		}
	}
	
	protected void showLoadingProgress() {
		if (mLoadingProgress != null) {
			mLoadingProgress.setIndeterminate(true);
			mLoadingProgress.setVisibility(View.VISIBLE);
		}
	}
	
	public void tryNextStorage(AlbumArt art, int fromStorage) {
		// find out first retrieve that can be executed
		if (DATA_MODE_MEDIASTORE > fromStorage && allowsMode(DATA_MODE_MEDIASTORE)) {
			mCurrentTask = new RetrieveMediastoreTask(getContext(), art, mWidth, mHeight);
			Log.d("1", "[" + ID + "]retrieve mediastore - " + art.getSong().title);
			
		}
		else if (DATA_MODE_SDCARD_CACHE > fromStorage && allowsMode(DATA_MODE_SDCARD_CACHE)) {
			mCurrentTask = new RetrieveFSCacheTask(getContext(), art, mWidth, mHeight);
			Log.d("1", "[" + ID + "]retrieve sdcard - " + art.getSong().title);
		}
		else if (DATA_MODE_NETWORK > fromStorage && allowsMode(DATA_MODE_NETWORK)) {
			mCurrentTask = new RetrieveNetworkTask(getContext(), art, mWidth, mHeight);
			Log.d("1", "[" + ID + "]retrieve network - " + art.getSong().title);
		}
		else {
			// used all options. finish
			mCurrentTask = null;
		}
		
		// execute if got a valid task to execute
		if (mCurrentTask != null) {
			mCurrentTask.execute();
		}
		// all processes finished
		else {
			Log.d("1", "[" + ID + "]set default - " + art.getSong().title);
			hideLoadingProgress();
			applyDefaultImage();
							
			// Songs whose album_id is -1 never get a cache entry, so each setSong for them runs
			// the whole lookup again.
			if (-1 != art.getSong().album_id) {
				// put value to private cache so its not called again
				putToPrivateCache(makePrivateCacheKey(art.getSong()), new PrivateCacheElement(null));
			}
		}
	}
	
	public void applyImageFromStorage(AlbumArt.RetrieveAlbumArtTask task, Bitmap bmp) {
	 	mArt = task.getTaskArt();
	 	
        // need to save in scale-down version
        Bitmap finalbmp = bmp;
        // The image is scaled down only when both of its sides exceed the view's. For example,
        // 500x500 in a 100x100 view is scaled, but 500x80 is kept as is.
        if ((mWidth < finalbmp.getWidth()) && (mHeight < finalbmp.getHeight())) {
            finalbmp = AlbumArt.getScaledArt(finalbmp, mWidth, mHeight);
        }

        // put loaded to private cache
        if (-1 != mArt.getSong().album_id) {
        	this.putToPrivateCache(makePrivateCacheKey(mArt.getSong()), new PrivateCacheElement(finalbmp));
        }
        
		hideLoadingProgress();		
    	applyFoundImage(finalbmp);
    	
    	mCurrentTask = null;
	}
	
	/**
	 * used for ALL mediastore retrieve attempts - this takes care of retrying when the image is not found.
	 */
	protected class RetrieveMediastoreTask extends AlbumArt.RetrieveMediastoreTask {
		/**
		 * the first try skips the background retrieve and retrieves on the results callback instead;
		 * failed attempts are retried with a delay, but not more than MAX_RETRY_CNT times
		 */
		private boolean mFirstTrySynced = true;
		/** max number of attempts to try and retrieve from mediastore */
		private static final int MAX_RETRY_CNT = 3;
		
		/** message codes for sending delays 'retry' */
		private static final int C_MSG_RETRY = 10;
		
		/**
		 * delay mechanism for retrying of failed retrieves
		 */
		protected Handler mDelayHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// retry our retrieve operation
				case (C_MSG_RETRY): {
					tryNextStorage(getTaskArt(), DATA_MODE_NONE);
					break;
				}
				}
				
				super.handleMessage(msg);
			}
		};
		
		public RetrieveMediastoreTask(Context context, AlbumArt art, int width, int height) {
			super(context, art, width, height);
		}

		/** Do the actual retrieve */
		protected Bitmap actuallyRetrieveAndCache() {
			Bitmap bmp = super.actuallyRetrieve();
			this.getTaskArt().incMediastoreRetryCnt();
			
			if ((bmp == null)) {
				// The sdcard cache fallback runs only when the count is 1, on the first attempt.
				// Later retries query the mediastore alone.
				if (1 == this.getTaskArt().getMediaStoreRetyCnt()) { // fall back to the sdcard cache on the first attempt only
					String tmpCachePostfix = getCachePostfix();
					bmp = AlbumArt.getAlbumArtFromCache(this.mContext, this.getTaskArt().getSong(), tmpCachePostfix, this.mWidth, this.mHeight);
					if (bmp == null) {
						if (!"plain".equals(tmpCachePostfix)) {
							// try fetching from the plain version
							bmp = AlbumArt.getAlbumArtFromCache(mContext, this.getTaskArt().getSong(), "plain", mWidth, mHeight);
						}
					}
					Log.d("cache", "loaded "+tmpCachePostfix+" image for " + this.getTaskArt().getSong().title);
				}
			}
			return bmp;
		}
		
		@Override
		public void cancel() {
			super.cancel();
			mDelayHandler.removeMessages(C_MSG_RETRY);
		}
		
		@Override
		protected Bitmap doInBackground(Void... arg0) throws Exception {
			Bitmap bmp = null;
			// The mediastore retry count lives on the AlbumArt, not on the task, so each retry
			// task created through tryNextStorage sees the earlier attempts. Only the very first
			// attempt (count 0) skips the background work and runs in onResults; every later task
			// retrieves here.
			if (mFirstTrySynced && (0 == getTaskArt().getMediaStoreRetyCnt())) {
				// first attempt is done in onResults
			}
			else {
				// do the actual retrieve here
				bmp = actuallyRetrieveAndCache();
			}
			return bmp;
		}
		
		@Override
		protected void onError(Throwable e, Void... arg1) {
			super.onError(e, arg1);
			// move to next storage
			Log.d("--", "AbsAlbumView: Error reading data from mediastore!", e);
			if (!isCancelled()) {
				tryNextStorage(getTaskArt(), DATA_MODE_MEDIASTORE);
			}
		}
		
		@Override
		protected void onResults(Bitmap bmp) {
			super.onResults(bmp);
			if (!isCancelled()) {
				// first attempt retrieves here
				if (mFirstTrySynced && (bmp == null) && (0 == getTaskArt().getMediaStoreRetyCnt())) {
					bmp = actuallyRetrieveAndCache();
				}
				if (bmp == null) {
					// try a few times
					if (MAX_RETRY_CNT <= this.getTaskArt().getMediaStoreRetyCnt()) {
						// move to next storage if all attempts failed
						tryNextStorage(getTaskArt(), DATA_MODE_MEDIASTORE);
					}
					else {
						// retry after 1 sec
						mDelayHandler.sendEmptyMessageDelayed(C_MSG_RETRY, 1000);
					}
				}
				else {
					applyImageFromStorage(this, bmp);
				}
			}
		}
	}

	/**
	 * Looks in three places: the size-specific cache entry, then the song's album_art_url path,
	 * then the "plain" cache entry.
	 */
	protected class RetrieveFSCacheTask extends AlbumArt.RetrieveAlbumArtTask {
		public RetrieveFSCacheTask(Context context, AlbumArt art, int width, int height) {
			super(context, art, width, height);
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) throws Exception {
			Bitmap result = null;
			
			String postfix = getCachePostfix();
			result = AlbumArt.getAlbumArtFromCache(mContext, this.getTaskArt().getSong(), postfix, mWidth, mHeight);
			
			if (result == null) {
				// can try other sources - like what is defined at the path
				if (StringUtils.hasChars(this.getTaskArt().getSong().album_art_url)) {
					result = AlbumArt.getAlbumArtFromPath(mContext, this.getTaskArt().getSong().album_art_url, mWidth, mHeight);
				}
				
				// couldn't find - try plain
				if (result == null) {
					if (!postfix.equals("plain")) {
						result = AlbumArt.getAlbumArtFromCache(mContext, this.getTaskArt().getSong(), "plain", mWidth, mHeight);
					}
					if (result == null) {
						result = null;
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onError(Throwable e, Void... arg1) {
			Log.d("--", "AbsAlbumView: Error reading data from sdcard cache!", e);
			if (!isCancelled()) {
				tryNextStorage(getTaskArt(), DATA_MODE_SDCARD_CACHE);
			}
		}
		
		@Override
		protected void onResults(Bitmap result) {
			if (!isCancelled()) {
				if (result == null) {					
					tryNextStorage(getTaskArt(), DATA_MODE_SDCARD_CACHE);
				}
				else {
					applyImageFromStorage(this, result);
				}
			}
		}
	}

	protected class RetrieveNetworkTask extends AlbumArt.RetrieveNetworkTask {
		
		public RetrieveNetworkTask(Context context, AlbumArt art, int width, int height) {
			super(context, art, width, height);
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) throws Exception {
			Bitmap bmp = super.doInBackground(arg0);
			if (bmp == null) {
				Log.v(getAppName(), "[" + mId + "]no image from network " + this.getTaskArt().getSong().title);
			}
			else {
				// Saving to the sdcard cache happens only when setSaveCache has not turned it off.
				if (AlbumViewAbs.this.mSaveCache) {
					Log.d("MediaApp", "[" + mId + "] saving image for " + this.getTaskArt().getSong().title + " w: " + mWidth + " h: " + mHeight);
					
					AlbumArt.CacheSaveTask saveTask = new AlbumArt.CacheSaveTask(mContext, Bitmap.createBitmap(bmp), this.getTaskArt().getSong());
					saveTask.setId(this.mId);
					saveTask.execute();
				}
				Log.v(getAppName(), "[" + mId + "]loaded image from network " + this.getTaskArt().getSong().title);
			}						
			return bmp;
		}
		
		@Override
		protected void onError(Throwable e, Void... arg1) {
			super.onError(e, arg1);
		
			Log.e(getAppName(), "[" + mId + "] error loading image from network " + this.getTaskArt().getSong().title, e);
			if (!isCancelled()) {				
				tryNextStorage(getTaskArt(), DATA_MODE_NETWORK);
			}						
		}

		@Override
		protected void onResults(Bitmap result) {
			super.onResults(result);
			if (!isCancelled()) {
				if (result == null) { 
					// did our best to get an image. failed.
					tryNextStorage(getTaskArt(), DATA_MODE_NETWORK);
				}
				else {
					applyImageFromStorage(this, result);
				}
			}			
		}
	}
}
