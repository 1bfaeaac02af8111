package com.motorola.cmp.common;

import android.content.Context;
import android.os.RemoteException;

import com.motorola.cmp.service.IPelvaZoMPD;

/**
 * The app's MediaStore helpers: those of com.pelvazo.common.media plus the ones below.
 */
public class MediaStoreUtils extends com.pelvazo.common.media.MediaStoreUtils {

	/**
	 * Appends the songs to the end of the playlist.
	 */
	public static void addToPlaylist(Context context, int[] songIds, long playlistId) {
		addSongsToPlaylist(context, songIds, playlistId);
	}

	/**
	 * Takes the songs out of the play queue (when bound to the player), then deletes their
	 * MediaStore rows and files.
	 */
	public static void removeFromStorage(Context context, IPelvaZoMPD player, int[] songIds) {
		if (player != null) {
			try {
				player.deleteFromQueue(songIds);
			} catch (RemoteException e) {
				Log.e("PelvaZo", "Could not remove songs from the queue", e);
			}
		}
		removeSongsFromStorage(context, songIds);
	}
}
