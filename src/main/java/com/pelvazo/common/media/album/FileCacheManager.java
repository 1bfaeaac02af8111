/*
 * Stores album art as PNG files in an albumart folder on external storage: one file per cache id
 * for the requested size, and one per full-size cache id for the original. Reads prefer the
 * exact-size file and otherwise build it from the full-size file. Only the first read at a new
 * size pays for a decode and scale. Write failures are logged and swallowed, never thrown to the
 * caller.
 */
package com.pelvazo.common.media.album;

import android.graphics.Bitmap;
import android.os.Environment;

import com.pelvazo.common.Log;
import com.pelvazo.common.util.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCacheManager {
	
	public FileCacheManager() {
		// The folder is created up front, and the write methods call mkdirs again in case it was
		// removed since.
		new File(this.getAlbumArtPath()).mkdirs();
	}
	
	private String getAlbumArtPath() {
		return Environment.getExternalStorageDirectory()+"/albumart";
	}
	
	private String getPath(AlbumArtRequest request) {
		return new StringBuilder(getAlbumArtPath()).append("/").append(request.getCacheId()).toString();
	}
	
	private String getPathForMaxSize(AlbumArtRequest request) {
		return new StringBuilder(getAlbumArtPath()).append("/").append(request.getFullSizeCacheId()).toString();
	}
	
	public boolean isCached(AlbumArtRequest request) {
		String path = getPathForMaxSize(request);
		return new File(path).exists();
	}
	
	public boolean isExactSizeCached(AlbumArtRequest request) {
		String path = getPath(request);
		return new File(path).exists();
	}
	
	public Bitmap readFromCache(AlbumArtRequest request) {
		
		Bitmap bitmap = null;
		
		// An exact-size hit is decoded as is, with no scaling and no write.
		if(isExactSizeCached(request)) {
			// read from exact size path
			String path = getPath(request);
			bitmap = BitmapUtil.decode565(path);
		} else {
			// The target is a square of the smaller side; for example, width 200 and height 120
			// give a 120 by 120 decode.
			int size = request.getWidth() < request.getHeight() ? request.getWidth() : request.getHeight();
			Bitmap scaledBitmap = BitmapUtil.decode565AndScale(this.getPathForMaxSize(request), size, size);
			if(scaledBitmap == null) {
				// A full-size file that cannot be decoded is deleted so isCached stops reporting
				// it, and null is returned.
				new File(this.getPathForMaxSize(request)).delete();
			} else {
				// cache the scaled bitmap and return it
				writeToCache(request, scaledBitmap);
				bitmap = scaledBitmap;
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Saves the original as the full-size file, decodes it back scaled, and saves that as the
	 * exact-size file. Returns the scaled bitmap, or null if an exception was thrown before the
	 * decode finished.
	 */
	public Bitmap scaleAndWriteToCache(AlbumArtRequest request, Bitmap bitmap) {
		
		Bitmap scaledBitmap = null;
		FileOutputStream out = null;
		
		try {
			// create the directory if it is not there
			new File(this.getAlbumArtPath()).mkdirs();
			
			String path = this.getPathForMaxSize(request);
			out = new FileOutputStream(new File(path));
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			
			// now scale and cache the bitmap
			int size = request.getWidth() < request.getHeight() ? request.getWidth() : request.getHeight();
			scaledBitmap = BitmapUtil.decode565AndScale(this.getPathForMaxSize(request), size, size);
			this.writeToCache(request, scaledBitmap);
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Error caching full size bitmap", e);
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) { /* nothing happens */	}
			}
		}
		
		return scaledBitmap;
	}
	
	/**
	 * Overwrites any existing exact-size file. Any exception, including one from a null bitmap, is
	 * logged here and not passed to the caller.
	 */
	public void writeToCache(AlbumArtRequest request, Bitmap bitmap) {
		FileOutputStream out = null;
		
		try {
			// create the directory if it is not there
			new File(this.getAlbumArtPath()).mkdirs();
			
			String path = this.getPath(request);
			out = new FileOutputStream(new File(path));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Error caching bitmap", e);
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) { /* nothing happens */	}
			}
		}
	}
}
