package com.motorola.cmp.common;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import java.util.HashSet;

/**
 * The app's MediaStore queries: those of com.pelvazo.common.media plus the ones below.
 */
public class MediaCursorFetcher extends com.pelvazo.common.media.MediaCursorFetcher {

	/**
	 * Like getSongs(ctx, album_id, artist_id, playlist_id, filter); unless show_drm is set, songs
	 * flagged as DRM-protected in the MediaStore are left out.
	 */
	public static Cursor getSongs(Context ctx, int album_id, int artist_id, int playlist_id, boolean show_drm, String filter) {
		Cursor c = getSongs(ctx, album_id, artist_id, playlist_id, filter);
		if (show_drm || c == null) {
			return c;
		}
		HashSet<Integer> drmIds = new HashSet<Integer>();
		Cursor d = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.MediaColumns.IS_DRM + "=1", null, null);
		if (d != null) {
			try {
				while (d.moveToNext()) {
					drmIds.add(d.getInt(0));
				}
			} finally {
				d.close();
			}
		}
		if (drmIds.isEmpty()) {
			return c;
		}
		// Column 0 holds the audio id in both the library and the playlist query.
		MatrixCursor m = new MatrixCursor(c.getColumnNames());
		String[] row = new String[c.getColumnCount()];
		try {
			while (c.moveToNext()) {
				if (!drmIds.contains(c.getInt(0))) {
					for (int i = 0; i < row.length; i++) {
						row[i] = c.getString(i);
					}
					m.addRow(row);
				}
			}
		} finally {
			c.close();
		}
		return m;
	}
}
