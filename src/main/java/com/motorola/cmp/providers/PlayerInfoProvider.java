/*
 * Exposes the current player state as a read-only content provider: a query on the "playing_info"
 * path returns a one-row cursor with a playing flag, artist and song title, taken from the status
 * that PelvaZoMPD.peekStatus() returns. Insert, update, delete and getType do nothing and return 0
 * or null, so writes through this provider have no effect. Any other URI makes query throw
 * IllegalArgumentException.
 */
package com.motorola.cmp.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.motorola.cmp.R;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.media.MPDStatus;

public class PlayerInfoProvider extends ContentProvider implements
		BaseColumns {
	public static final String AUTHORITY = "com.motorola.cmp.providers.playerinfoprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);
	private static final int PLAYING_INFO_REQUEST = 1;
	private static final UriMatcher sUriMatcher;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "playing_info", PLAYING_INFO_REQUEST);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (sUriMatcher.match(uri)) {
		case PLAYING_INFO_REQUEST:
			// Projection, selection and sort order are ignored; the cursor always has these three
			// columns in this order and exactly one row.
			MatrixCursor mc = new MatrixCursor(new String[] { "isPlaying",
					"ArtistTitle", "SongTitle" }, 1);
			Object[] row = new Object[3];
			MPDStatus status = PelvaZoMPD.peekStatus();
			if (status != null) {
				// status 0 means the player is currently playing
				if (status.status == 0) {
					row[0] = true;
				} else {
					row[0] = false;
				}
				// A null artist or title falls back to a localized placeholder string, which
				// differs from the empty strings used when there is no status at all.
				row[1] = (status.artist != null) ? status.artist : getContext()
						.getString(R.string.unknown_artist);
				row[2] = (status.title != null) ? status.title : getContext()
						.getString(R.string.unknown_track);
			} else {
				// With no status available, the code still returns one row (not playing, empty
				// artist and title) rather than an empty cursor.
				row[0] = false;
				row[1] = "";
				row[2] = "";
			}

			mc.addRow(row);
			return mc;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
