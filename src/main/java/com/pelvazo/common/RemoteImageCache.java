package com.pelvazo.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.motorola.cmp.common.CacheUtils;
import com.pelvazo.common.http.AbsDownloadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class responsible for downloading and caching of remotely hosted images
 * 
 */
public class RemoteImageCache {

	public interface ProviderLogoListener {
		public void onLogoProvided(Bitmap image);
	}

	private final static String CACHE_FOLDER = "thumbs";

	private String mUrl = null;
	private ImgDownloadTask mTask = null;
	private ProviderLogoListener mListener = null;
	/**
	 * The period is in milliseconds. A value of 0 or less means a cached file never expires.
	 */
	private long mValidPeriod = 0;

	/**
	 * Implementation of AbsDownloadTask class which created for caching of the
	 * bitmap downloaded from remote server.
	 */
	private class ImgDownloadTask extends AbsDownloadTask {

		@Override
		protected void processInputStream(InputStream is, long size) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int bytesRead = 0;

			try {
				while ((bytesRead = is.read(buff)) != -1) {
					baos.write(buff, 0, bytesRead);
				}
			} catch (Exception e) {
				Log.e("PelvaZo", "Failed to read stream: "+mUrl, e);
				return;
			}

			// On a read failure the method returns before this point, so the previous cache file
			// is kept.
			cacheBimap(baos.toByteArray());
		}

		@Override
		protected void onResults(Boolean result) {
			// The listener is called only when the task reports success. It then gets null if the
			// file is missing or decoding throws.
			if(result) {
				if(mListener != null) {
					try {
						File cacheFile = getCacheFile();
						if(cacheFile.exists()) {
							mListener.onLogoProvided(BitmapFactory.decodeFile(cacheFile.getAbsolutePath()));							
						}else {
							mListener.onLogoProvided(null);
						}
					} catch (Exception e) {
						if(mListener != null) {
							mListener.onLogoProvided(null);
						}
					}
				}
			}

			// mTask is cleared only if it still refers to this task, so a task started later is
			// not dropped.
			if (mTask == this) {
				mTask = null;
			}
		}

		@Override
		protected void onCancelled() {
			if (mTask == this) {
				mTask = null;
			}
		}

	}

	/**
	 * RemoteImageCache constructor
	 * 
	 * @param url
	 *            - URL should point to remotely hosted jpg/png image
	 */
	public RemoteImageCache(String url) {
		this(url, 0, null);
	}

	public RemoteImageCache(String imageUrl, long validPeriod, ProviderLogoListener listener) {
		mListener = listener;
		mUrl = imageUrl;
		mValidPeriod = validPeriod;
	}

	/**
	 * Prepares bitmap for future usage. Checks if provided URL has already been
	 * downloaded and is still valid. If so, decodes the cached file and hands
	 * the bitmap to the listener. Otherwise schedules a task to download the
	 * image from the server and cache it locally as a file for future access.
	 * This method does not return bitmap; it is provided via
	 * ProviderLogoListener.onLogoProvided method.
	 */
	public void prepare() {
		try {
			File cacheFile = getCacheFile();
			// lastModified() is 0 for a missing file, but the exists() check below decides that
			// case.
			long elapsedTime = System.currentTimeMillis() - cacheFile.lastModified(); 
			// A download starts only when no task is running. If a task is running and a file
			// exists, the current file is handed over at once, even if it is stale.
			if (mTask == null && ( !cacheFile.exists() || (mValidPeriod > 0 && elapsedTime > mValidPeriod) ) ) {
				mTask = new ImgDownloadTask();
				mTask.execute(mUrl);
				Log.d("PelvaZo", "RemoteImageCache: Loading bitmap: "+mUrl);
			} else if(cacheFile.exists() && mListener != null) {
				mListener.onLogoProvided(BitmapFactory.decodeFile(cacheFile.getAbsolutePath()));
			}
		} catch (Exception e) {
			Log.e("PelvaZo", "RemoteImageCache: Failed to prepare bitmap cache: "+mUrl, e);
		}
	}

	/**
	 * 
	 * @return - cached image from local file if exists, null otherwise
	 */
	public Bitmap getCachedFile() {
		Bitmap rez = null;
		try {
			File cacheFile = getCacheFile();
			if (cacheFile.exists()) {
				rez = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
		} catch (Exception e) {
			android.util.Log.e("PelvaZo", "RemoteImageCache: Failed to check bitmap cache", e);
		}

		return rez;
	}

	public void cancel() {
		if (mTask != null) {
			// mTask is cleared before stopping, so callbacks from the stopped task see mTask !=
			// this and leave the field alone.
			ImgDownloadTask task = mTask;
			mTask = null;
			task.stopDownload();
		}
	}

	public void clear() {
		try {
			File cacheFile = getCacheFile();
			if (cacheFile.exists()) {
				if (!cacheFile.delete()) {
					Log.e("PelvaZo", "RemoteImageCache: Failed to remove bitmap cache: "+mUrl);
				}
			}
		} catch (Exception e) {
			Log.e("PelvaZo", "RemoteImageCache: Failed to remove bitmap cache: "+mUrl, e);
		}
	}

	private String generateCacheFileName(String url) {
		// The name is the hex form of String.hashCode(); for example, a hash of -1 gives
		// "ffffffff". URLs with equal hashes share one file.
		return Integer.toHexString(url.hashCode());
	}

	private File getCacheFile() throws IOException {
		return new File(CacheUtils.getCacheFolder(CACHE_FOLDER), generateCacheFileName(mUrl));
	}

	private void cacheBimap(byte[] imgData) {
		// The old file is deleted first, so a failed write leaves no cache file at all.
		clear();

		FileOutputStream destOut = null;
		try {
			destOut = new FileOutputStream(getCacheFile());
			destOut.write(imgData);
			destOut.flush();
		} catch (Exception e) {
			Log.e("PelvaZo", "RemoteImageCache: Failed to cache bitmap: "+mUrl, e);
		} finally {
			try {
				destOut.close();
			} catch (Exception e2) {
			}
		}
	}
}
