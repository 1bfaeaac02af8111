// Stand-in for the phone's play-count store (media transfer/"most played" support in the vendor
// firmware). No such store exists here: the feature reports itself absent.
package com.motorola.cmp.common;

import android.content.Context;
import android.database.Cursor;

public class MTPUtils {

	/** The play-count store is absent. */
	public static boolean isEnabled(Context context) {
		return false;
	}

	/** Nothing to count into without the store. */
	public static void incrementUseCount(Context context, int songId, String extra) {
	}

	/** No most-played list without the store. */
	public static Cursor getMostPlayedSongs(Context context, String filter) {
		return null;
	}
}
