package com.pelvazo.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.motorola.cmp.common.CacheUtils;
import com.pelvazo.common.Log;
import com.pelvazo.common.SimpleBitmapCache;
import com.pelvazo.common.concurrent.UserTask;
import com.pelvazo.common.http.AbsDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a view for remote images. There is a caching class behind the scenes that
 * can be optionally enabled for persisted caching apart from the memory caching core to this
 * class.
 * 
 */
public abstract class RemoteImageViewAbs extends FrameLayout {
	
	/**
	 * The folder where the images are cached
	 */
	protected static final String CACHE_FOLDER = "thumbs";
	/**
	 * Since this view may be instantiated multiple times, use a static variable to share
	 * the cache over all instances
	 */
	protected static SimpleBitmapCache mCache = new SimpleBitmapCache();
	/**
	 * Need a handler to the ui thread for updating the view
	 */
	protected final Handler mUiHandler = new Handler();
	/**
	 * The progress view
	 */
	protected ProgressBar mProgress;
	/**
	 * The image view
	 */
	protected ImageView mImg;
	/**
	 * The image url (used as the cache key for memory cache, but also must be used for
	 * looking up filesystem cache, regardless of how large the url gets, it is always
	 * sanitized to an integer
	 */
	protected String mUrl;
	/**
	 * The default image for the view
	 */
	protected Bitmap mDefImg;
	/**
	 * This is the downloading image
	 */
	protected Bitmap mRemoteImg;
	// downloads
	protected ImgDownloadTask mTask;
	/**
	 * This property defines if the images will persist in the file system cache
	 * or just in-memory. Defaults to memory only
	 */
	protected boolean mEnableFSCache = false;
	/**
	 * The default compressed format is JPEG, can be overrriden with <code>setCompressFormat()</code>
	 */
	protected CompressFormat mCompressFormat = CompressFormat.JPEG;
	
	/**
	 * The progress bar is added after the image, so it sits on top. It stays hidden until a
	 * download shows it.
	 */
	public RemoteImageViewAbs(Context context, AttributeSet attrs) {
		super(context, attrs);
		// image
		mImg = new ImageView(context);
		FrameLayout.LayoutParams imgLP = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(mImg, imgLP);
		// progress
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(View.GONE);
		FrameLayout.LayoutParams proLP = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		proLP.setMargins(5, 5, 5, 5);
		addView(mProgress, proLP);
	}
	
	/**
	 * Sets the compression format used when caching images to the filesystem
	 */
	public void setCompressFormat(CompressFormat compressFormat) {
		mCompressFormat = compressFormat;
	}
	
	protected void onDownloadFinished() {
		
	}
	
	//
	// =============================================
	// Download Task
	// =============================================
	//
	protected class ImgDownloadTask extends AbsDownloadTask {

		private Bitmap mBitmap;

		/**
		 * A cancelled download falls back to the default image.
		 */
		@Override
		protected void onCancelled() {
			// back to default
			setImageBitmap(mDefImg);
		}

		@Override
		protected void onResults(Boolean success) {
			if (this != mTask) {
				return;
			}
			if (success) {
				mRemoteImg = mBitmap;
				if (mRemoteImg != null) {
					// cacheFile replaces mRemoteImg with a copy resized to the view when the view
					// is measured, so that bitmap is what gets shown and memory-cached.
					if (mEnableFSCache && !cacheFileExists()) {
						cacheFile();
					}
					setImageBitmap(mRemoteImg);
					// The memory cache is static and keyed by url, so every instance showing the
					// same url shares one bitmap.
					mCache.put(mUrl, mRemoteImg);
				}
				onDownloadFinished();
			} else {
				// back to default
				setImageBitmap(mDefImg);
			}
		}

		/**
		 * Runs as part of the download. decodeStream yields null for undecodable data, and
		 * onResults then leaves the image unchanged.
		 */
		@Override
		protected void processInputStream(InputStream in, long length) {
			// Simple reload
			mBitmap = BitmapFactory.decodeStream(in);
		}
	}
	
	//
	// ========================================
	// PUBLIC INTERFACE
	// ========================================
	//
	public void setDefaultImageBitmap(Bitmap img) {
		mDefImg = img;
		// While a task is held, the default is stored but not shown, so it cannot replace a
		// download's result.
		if (mTask == null) {
			// only reset if the task isn't running
			setImageBitmap(mDefImg);
		}
	}
	
	public void setEnableCacheImage(boolean enableCache) {
		mEnableFSCache = enableCache;
	}
	
	/**
	 * What image to display when the full resolution has been retrieved
	 */
	public void setFinalImage(Bitmap finalImage) {
		// A running download is stopped so its late result cannot overwrite the image given here.
		if (mTask != null && mTask.getStatus() == UserTask.Status.RUNNING) {
			mTask.stopDownload();
			mTask = null;
		}
		mRemoteImg = finalImage;
		setImageBitmap(mRemoteImg);
	}
	
	public void setImageBitmap(Bitmap img) {
		mProgress.setVisibility(View.GONE);
		mImg.setVisibility(View.VISIBLE);
		mImg.setImageBitmap(img);
	}
	
	public void setImageResource(int resourceId) {
		mProgress.setVisibility(View.GONE);
		mImg.setVisibility(View.VISIBLE);
		mImg.setImageResource(resourceId);
	}
	
	/**
	 * Do not call <code>setImageBitmap()</code> after this, or the results of the download may be overwritten
	 */
	public void setImageUrl(String url, boolean start) {
		// Any earlier download is dropped so a result for the old url cannot land. Clearing
		// mRemoteImg lets start() fetch again.
		mUrl = url;
		mRemoteImg = null;
		// reset
		if (mTask != null) {
			mTask.stopDownload();
			mTask = null;
		}
		setImageBitmap(mDefImg);
		if (start) {
			start();
		}
	}
	
	/**
	 * This toggles whether the progress dialog should be visible or not during the task
	 */
	protected boolean mShowLoading;
	
	public void showProgressDialog() {
		mProgress.setVisibility(View.VISIBLE);
	}
	
	public void start() {
		// A download starts only when the url is non-empty, no task is held and no remote image is
		// set. The memory cache is tried first, then the file cache.
		if (mUrl != null && mUrl.length() > 0 && mTask == null &&
				// cover some bases in terms of idempotency of start
				(mTask != null || mRemoteImg == null)) {
			// one last check, the cache
			Bitmap bmp = mCache.get(mUrl);
			if (bmp != null) {
				setImageBitmap(bmp);
			} else {
				// look for file cache
				if (mEnableFSCache && cacheFileExists()) {
					// load it up
					try {
						// A file-cache hit is shown directly. It is neither stored in mRemoteImg
						// nor added to the memory cache.
						Bitmap img = BitmapFactory.decodeFile(getCacheFile().getAbsolutePath());
						if (img != null) {
							setImageBitmap(img);
							return;
						}
					} catch (Exception e) {
						Log.e("MusicApp", "Couldn't load image cache", e);
					}
				}
				if (mShowLoading) {
					// show progress dialog
					mProgress.setVisibility(View.VISIBLE);
					mImg.setVisibility(View.GONE);
				}
				mTask = new ImgDownloadTask();
				mTask.execute(mUrl);
			}
		}
	}
	
	//
	// ========================================
	// PRIVATE METHODS
	// ========================================
	//
	private void cacheFile() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getCacheFile());
			// get dimension
			Bitmap resized = resizeFile(mImg, mRemoteImg);
			if (resized != null) {
				mRemoteImg = resized;
			}
			// Quality 80 out of 100.
			mRemoteImg.compress(mCompressFormat, 80, out);
		} catch (Exception e) {
			Log.e("MusicApp", "Could not cache thumbnail", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("MusicApp", "Could not close thumbnail cache", e);
				}
			}
		}
	}
	
	private boolean cacheFileExists() {
		try {
			return getCacheFile().exists();
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Delete the cached file for the given url
	 */
	public static void deleteImageCache(String url) {
		if (url != null) {
			try {
				// Uses the same naming as getCacheFileName: the url's hashCode in hex, e.g. a
				// hashCode of -1 gives "ffffffff".
				String file = Integer.toHexString(url.hashCode());
				File f = new File(CacheUtils.getCacheFolder(CACHE_FOLDER), file);
				if (f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
				Log.e("MusicApp", "Could not delete cache", e);
			}
		}
	}
	
	private File getCacheFile() throws IOException {
		File dir = CacheUtils.getCacheFolder(CACHE_FOLDER);
		return new File(dir, getCacheFileName());
	}
	
	private String getCacheFileName() {
		// Distinct urls with equal hashCode map to the same file name.
		return Integer.toHexString(mUrl.hashCode());
	}
	
	/**
	 * Resizes the image to fit into the width and height while still maintaining its aspect ratio
	 */
	public static Bitmap resizeFile(int width, int height, Bitmap map) {
		Bitmap resizedBitmap = null;
		// Returns null when either dimension is not positive.
		if (height > 0 && width > 0) {
			// Create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// Resize the bit map
			float widthScale = (1f * width) / map.getWidth();
			float heightScale = (1f * height) / map.getHeight();
			// The smaller ratio keeps the whole image inside the box, e.g. 200x100 into 100x100
			// gives scales 0.5 and 1.0, so 0.5 and a 100x50 result.
			float scale = widthScale < heightScale ? widthScale : heightScale;
			matrix.postScale(scale, scale);
	
			resizedBitmap = Bitmap.createBitmap(map, 0, 0, map.getWidth(),
					map.getHeight(), matrix, true);
		}

		return resizedBitmap;
	}
	
	/**
	 * resizes the image to fit into the view while still maintaing it's
	 * aspect ratio
	 */
	private Bitmap resizeFile(ImageView view, Bitmap map) {
		// Measured sizes are 0 before the view has been laid out, and the result is then null.
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		return resizeFile(width, height, map);
	}

}
