/*
 * Searches the device's audio library for a phrase and appends matches to a list owned by the
 * caller: artists first, then albums, then songs. Each stage asks MediaCursorFetcher for a cursor,
 * builds one item per row from MediaStore columns, and closes the cursor in a finally block. The
 * current thread's interrupt flag is checked after each row and between stages. When it is set,
 * InterruptedException is raised and the items already added stay in the list.
 */
package com.pelvazo.common.media.search;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvazo.common.media.MediaCursorFetcher;

import java.util.ArrayList;

public class MediaSerchEngine {

	/**
	 * Every stage appends to the same list, so the caller sees results in artist, album, song
	 * order, and any entries already in the list stay ahead of them.
	 */
	public static void searchLocalByPhrase(Context context, String phrase, ArrayList<MediaSearchItems.AbsItem> items) throws InterruptedException {
		searchLocalArtistsByPhrase(context, phrase, items);
		
		// Checking here stops the search before the next query is issued.
		if (Thread.currentThread().isInterrupted() == true)
			throw new InterruptedException();		
		
		searchLocalAlbumsByPhrase(context, phrase, items);
		
		if (Thread.currentThread().isInterrupted() == true)
			throw new InterruptedException();		
		
		searchLocalSongsByPhrase(context, phrase, items);
	}
	
	private static void searchLocalArtistsByPhrase(Context context, String phrase, ArrayList<MediaSearchItems.AbsItem> items) throws InterruptedException {
		// A null cursor or a cursor with no rows adds nothing and is not treated as an error.
		Cursor cursor = MediaCursorFetcher.getArtists(context, phrase);
		try {
			if ((cursor!=null) && (cursor.moveToFirst()==true)) {
				do {
					// getColumnIndexOrThrow throws IllegalArgumentException when a column is
					// missing; nothing here catches it, so it leaves the method after the cursor
					// is closed.
					items.add(new MediaSearchItems.Artist(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)), cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)), 
														  cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS))) );
					
					// The check comes after the add, so an interrupt still keeps the current row.
					if (Thread.currentThread().isInterrupted() == true)
						throw new InterruptedException();
				} while (cursor.moveToNext()==true);
			}
		} finally {
			// Close failures are only logged, so they cannot replace an exception already leaving
			// the try block.
			if (cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("PelvaZo", "MediaSerchEngine: Failed to close cursor", e);
				}
			}
		}
	}
	
	private static void searchLocalAlbumsByPhrase(Context context, String phrase, ArrayList<MediaSearchItems.AbsItem> items) throws InterruptedException {
		Cursor cursor = MediaCursorFetcher.getAlbums(context, -1, phrase);
		try {
			if ((cursor!=null) && (cursor.moveToFirst()==true)) {
				do {
					// Album items take their title from the album name column and keep the artist
					// as plain text.
					items.add(new MediaSearchItems.Album(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)), cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)), 
														 cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST)), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS))) );
					
					if (Thread.currentThread().isInterrupted() == true)
						throw new InterruptedException();
				} while (cursor.moveToNext()==true);
			}
		} finally {
			if (cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("PelvaZo", "MediaSerchEngine: Failed to close cursor", e);
				}
			}
		}
	}
	
	private static void searchLocalSongsByPhrase(Context context, String phrase, ArrayList<MediaSearchItems.AbsItem> items) throws InterruptedException {
		Cursor cursor = MediaCursorFetcher.getSongs(context, -1, -1, -1, phrase);
		try {
			if ((cursor!=null) && (cursor.moveToFirst()==true)) {
				do {
					// Song items copy the title, artist, album and duration of each row.
					items.add(new MediaSearchItems.Song(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)), cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)), 
														cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)), 
														cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))) );
					
					if (Thread.currentThread().isInterrupted() == true)
						throw new InterruptedException();
				} while (cursor.moveToNext()==true);
			}
		} finally {
			if (cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("PelvaZo", "MediaSerchEngine: Failed to close cursor", e);
				}
			}
		}
	}
	
}
