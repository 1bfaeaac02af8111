/*
 * Reads, checks and removes album art files that the Android media store links to an album id.
 * Each public method first resolves the album's art path by querying the ALBUM_ART column of the
 * external albums URI, then works on that file directly. A file counts as present only if it
 * exists, is readable and begins with the two bytes FF D8, the JPEG start-of-image marker.
 * getAlbumArt decodes only after that check passes. Failures inside the lookups, checks and
 * decoding are logged, and the method then returns null or false, or does nothing.
 */
package com.pelvazo.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;

/* 
 * Methods used to work with Android's album art, 
 * once downloaded and stored in the Media Player's Content Provider.
 */
@Deprecated
public class MediaStoreAlbumArt {
	
	/* Return the album art decoded bitmap */
	public static Bitmap getAlbumArt(Context context, final int album_id) {
		// Uses the same lookup and checks as the sized overload, passing -1 unchanged to the
		// decoder for both dimensions.
		return getAlbumArt(context, album_id, -1, -1);
	}
	
	/* Return the album art decoded bitmap scaled down to the given width and height */
	public static Bitmap getAlbumArt(Context context, final int album_id, int width, int height) {
		Bitmap bm = null;
		String fileName = getAlbumArtFileName(context, album_id);
		// fileName is null when the album has no row, no art path, or the query failed. The header
		// check also prevents decoding a missing, unreadable or non-JPEG file.
		if(fileName != null && albumArtExists(context, fileName)) {
			RandomAccessFile albumArt = null;
			try {
				albumArt = new RandomAccessFile(fileName, "r");
				// The descriptor is valid only while the file is open, so decoding must finish
				// before the finally block closes it. On any failure bm stays null.
				bm = AndroidUtils.decodeFileDescriptor(albumArt.getFD(), width, height);
			} catch(Exception e) {
				Log.e("PelvaZo", "MediaStoreAlbumArt: " + "Failed to read album art, id = " + album_id, e);
			} finally {
				if(albumArt != null) {
					try {
						albumArt.close();
					} catch(Exception e) {
						Log.e("PelvaZo", "MediaStoreAlbumArt: " + "Failed to close file: " + fileName, e);
					}
				}				
			}
		}
		return bm;
	}
	
	/* Check whether the album art is in the Content Provider */
	public static boolean albumArtExists(Context context, final int album_id) {
		final String fileName = getAlbumArtFileName(context, album_id);
		return albumArtExists(context, fileName);
	}
	
	private static boolean albumArtExists(Context context, final String fileName) {
		/* File exists */
		boolean exists = false;
		try {
			if(fileName != null) {
				final File file = new File(fileName);
				/* Exists and readable */
				if(file.exists() && file.canRead()) {
					// Only the first two bytes are read. A file shorter than two bytes leaves
					// exists false.
					RandomAccessFile albumArt = new RandomAccessFile(fileName, "r");
					try {
						byte[] buff = new byte[2];
						final int numBytesRead = albumArt.read(buff);
						if(numBytesRead == 2) {
							int c1 = buff[0] & 0x000000FF;
							int c2 = buff[1] & 0x000000FF;
							// Masking removes sign extension before the big-endian join. For
							// example, bytes 0xFF and 0xD8 are read as -1 and -40, mask to 255 and
							// 216, and 255<<8 | 216 gives 0xFFD8.
							final int ch = c1 << 8 | c2;
							/* JPEG SOI marker */
							if(ch == 0xFFD8) {
								exists = true;							
							}
						}
					} finally {
						if(albumArt != null) {
							try {
								albumArt.close();
							} catch(Exception e) {
								Log.e("PelvaZo", "MediaStoreAlbumArt: " + "Failed to close file: " + fileName, e);
							}
						}
					}					
				}
			}
		} catch(Exception e) {
			Log.e("PelvaZo", "MediaStoreAlbumArt: " + "Failed to get album art presence, file name: " + fileName, e);
		}
		return exists;
	}
	
	/* Remove the album art from the Content Provider */
	public static void removeAlbumArt(Context context, final int album_id) {
		final String fileName = getAlbumArtFileName(context, album_id);
		if(fileName != null) {
			try {
				final File file = new File(fileName);
				if(file.exists()) {
					// The delete result is ignored, so the media store column below is cleared
					// whether or not the file was removed.
					file.delete();
				}

				final ContentResolver cr = context.getContentResolver();
				final ContentValues values = new ContentValues();				
			    // Writes a null ALBUM_ART value to this album's row in the external albums table.
			    values.put(MediaStore.Audio.Albums.ALBUM_ART, (String)null);
			    cr.update(ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album_id), values, null, null);
			} catch(Exception e) {
				Log.e("PelvaZo", "MediaStoreAlbumArt: " + "Failed to remove album art, id = " + album_id, e);				
			}			
		}
	}
	
	/**
	 * Returns the stored path string, or null when the query gives no cursor or no row, the column
	 * holds null, or the query throws.
	 */
	private static String getAlbumArtFileName(Context context, final int album_id) {
		String fileName = null;
		final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album_id);
	    final ContentResolver cr = context.getContentResolver();
	    Cursor cursor = null;
	    try {
		    cursor = cr.query(uri, new String[]{ MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);
			// Only the first row is read, since the URI already carries the album id.
			if(cursor != null && cursor.moveToNext()) {
				final int idxAlbumArt = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);
				fileName = cursor.getString(idxAlbumArt);
			}
	    } catch(Exception e) {
	    	Log.e("PelvaZo", "MediaStoreAlbumArt: " + "Failed to read album art, id = " + album_id, e);
	    } finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("PelvaZo", "MediaStoreAlbumArt: " + "Failed to close cursor", e);
				}
			}
		}
	    return fileName;
	}
}
