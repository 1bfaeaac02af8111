package com.pelvazo.common.media.album;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvazo.common.util.BitmapUtil;

public class MediaStoreLoader
{

	private static final int RETRY_SLEEP_MILLIS = 1000;
	private final Context mContext;

	public MediaStoreLoader(Context context)
	{
		mContext = context;
	}

	
	/**
	 * Extracts the cached album art image from the media store cache file.
	 * 
	 * @param request The request naming the album.
	 * @return A bitmap, or {@code null} if there is no media store cache.
	 */
	public Bitmap readFromCache(AlbumArtRequest request)
	{
		Bitmap bitmap;
		
		if(request.getAlbumId() == 0) { // no album art for unknown album
			bitmap = null;
		}
		else {
			// get the filename of the album art from the media stores:
			String path = getAlbumArtFileName(request.getAlbumId());
			if(path == null) {
				bitmap = null;
			}
			else { // load the image file:
				bitmap = BitmapUtil.decode565(path);
			}
		}
		
		return bitmap;
	}

	
	// gets file from local phone media store cache
	private String getAlbumArtFileName(int albumId)
	{
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
		ContentResolver res = mContext.getContentResolver();
		
		Cursor cursor = null;
		try {
			cursor = res.query(uri,	new String[] { MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);

			if((cursor != null) && (cursor.moveToNext())) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			Log.e("PelvaZo", "MediaStoreLoader: Failed to read album art, id = " + albumId, e);
			return null;
		}
		finally {
			try {
				if(cursor != null) {
					cursor.close();
				}
			}
			catch (Exception e) {
				Log.e("PelvaZo", "MediaStoreLoader: Failed to close cursor", e);
			}
		}
	}
}
