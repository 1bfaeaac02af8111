/*
 * Queues file paths for the system media scanner through a MediaScannerConnection, running the
 * callbacks registered for a path after that path scans successfully. postMediaScan and its album
 * and song variants add a path to a static table keyed by path, so repeated requests for one path
 * share a single entry and its callback list. scanOne starts a scan for a queued path, or connects
 * first and is called again from onMediaScannerConnected. onScanCompleted removes the finished
 * path, runs its callbacks when a uri came back, and calls scanOne for the next. init must run
 * before any post, since the connection field is otherwise null.
 */
package com.pelvazo.common.media;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import com.pelvazo.common.StringUtils;
import com.pelvazo.common.model.Song;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class MediaScanner {
	
	/**
	 * Scan requests are queued by path and handed to the scanner connection one at a time;
	 * the next one is started when the previous scan completes.
	 */
	private static scannerConnection cScannerConnection;
	private static Hashtable<String, SongScan> cScanQueue = new Hashtable<String, SongScan>();

	private static void scanOne() {
		if( cScannerConnection.isConnected() ) { 
			String path = null;
			synchronized(cScanQueue) {
				if(cScanQueue.isEmpty())
					return;
				Enumeration<String> keys = cScanQueue.keys();
				// Hashtable key enumeration has no insertion order, so any queued path may be
				// picked; the entry stays queued until onScanCompleted removes it.
				path = cScanQueue.get(keys.nextElement()).path;
			}
			cScannerConnection.scanFile(path, null);
		} else {
			// scanning resumes from onMediaScannerConnected
			cScannerConnection.connect();
		}
	}
	
	/** call from /your/ application::onCreate() */
	public static void init(Context context) {
		// Creates the connection without connecting; scanOne connects on the first request.
		cScannerConnection = new scannerConnection(context, new scannerClient());
	}
	
	/** call from /your/ application::onTerminate() */
	public static void shutdown() {
		cScannerConnection.disconnect();
	}

	/**
	 * Register the path scan. If the path is already queued, add the runnable to the list of calls
	 * @param path - the full file path to add to the scan queue
	 */
	public static void postMediaScan(String path, Runnable runnable) {
		synchronized(cScanQueue) {
			SongScan sc = cScanQueue.get(path);
			if (sc == null) {
				sc = new SongScan(path, runnable);
				cScanQueue.put(path, sc);
			} else {
				// A repeat request for a queued path only adds its callback; the pending scan will
				// run both.
				sc.callbacks.add(runnable);
			}
		}
		scanOne();
	}
	
	/**
	 * Alias of postMediaScan for the first track found in the given album.
	 */
	public static void postAlbumScan(Context context, int albumId, Runnable runnable) {
		String mediaPath = mediaPathFromAlbumId(context, albumId);
		if (StringUtils.hasChars(mediaPath))
			postMediaScan(mediaPath, runnable);
	}
	
	public static void postSongScan(Context context, Song song, Runnable callback) {
		String mediaPath = song.path;
		if (!StringUtils.hasChars(mediaPath)) {
			// A song without a stored path is looked up in the media store by its id.
			mediaPath = mediaPathFromSongId(context, song.song_id);
		}
		if (StringUtils.hasChars(mediaPath)) {
			postMediaScan(mediaPath, callback);
		}
	}
	
	
	private static String mediaPathFromAlbumId(Context context, int albumId) {
		Cursor cursor = null;
		String mediaPath = null;
		try {
			final String[] projection = {
				MediaStore.Audio.Media._ID,/*0*/
				MediaStore.Audio.Media.DATA /*1*/
			};
			final String selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
			final String[] selectionArgs = {
				String.valueOf(albumId),
			};
			// The album's first row in provider order supplies the path.
			cursor = MediaScanner.query(context,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection,
					selection,
					selectionArgs,
					null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			mediaPath = cursor.getString(1);
			if (!StringUtils.hasChars(mediaPath))
				return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return mediaPath;
	}
	
	private static String mediaPathFromSongId(Context context, int songId) {
		Cursor cursor = null;
		String mediaPath = null;
		try {
			final String[] projection = {
				MediaStore.Audio.Media._ID,		/*0*/
				MediaStore.Audio.Media.DATA		/*1*/
			};
			final String selection = MediaStore.Audio.Media._ID + "=?";
			final String[] selectionArgs = {
				String.valueOf(songId),
			};
			cursor = MediaScanner.query(context,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection,
					selection,
					selectionArgs,
					null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			mediaPath = cursor.getString(1);
			if (!StringUtils.hasChars(mediaPath))
				return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return mediaPath;
	}
	
	public static Cursor query(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// Returns null when there is no resolver or the provider rejects the query with
			// UnsupportedOperationException, so callers test for null.
			cursor = (resolver == null) ? null :
				resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
			// provider does not support the query; return null
		}
		return cursor;
	}

	private static class SongScan {
		String path;
		List<Runnable> callbacks;
		
		public SongScan(String path, Runnable initialCallback) {
			this.callbacks = new ArrayList<Runnable>();
			this.path = path;
			callbacks.add(initialCallback);
		}
	}

	
	
	public static class scannerConnection extends MediaScannerConnection {
		public scannerConnection(Context context, scannerClient client) {
			super(context, client);
		}
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			super.onServiceConnected(className, service);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			super.onServiceDisconnected(className);
		}
	}
	
	public static class scannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		@Override
		public void onScanCompleted(String path, Uri uri) {
			SongScan sc = null;
			synchronized(MediaScanner.cScanQueue) {
				sc = MediaScanner.cScanQueue.get(path);
				// The entry is removed before callbacks run, so a callback that posts the same
				// path again creates a new entry.
				MediaScanner.cScanQueue.remove(path);
			}
			if( sc != null ) {
				// only run callbacks for successful scans
				if(uri != null) {
					for(Runnable r : sc.callbacks)
						r.run();
				}
				scanOne();
			}
		}
		@Override
		public void onMediaScannerConnected() {
			MediaScanner.scanOne();
		}
	}
	
}
