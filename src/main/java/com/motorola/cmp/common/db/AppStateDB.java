/*
 * Keeps Freezer-serialized objects under string keys in the app_state table of the app_state
 * database. Each call opens its own database handle through getDB and closes it before returning.
 * saveState writes the key, a millisecond timestamp and the frozen bytes. loadState thaws the
 * stored bytes and, by default, deletes the row, so a saved state is consumed by its first load
 * unless delete is false.
 */
package com.motorola.cmp.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.cmp.R;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.model.DownloadJob;
import com.pelvazo.common.Freezer;
import com.pelvazo.common.db.DatabaseManager;

import java.io.IOException;
import java.io.Serializable;

public class AppStateDB {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "app_state";

	/**
	 * A new DatabaseManager is built on every call, so the caller owns the returned handle and
	 * must close it.
	 */
	static public SQLiteDatabase getDB(Context ctx, boolean readonly) {
        DatabaseManager dbMgmt = new DatabaseManager(ctx,
                DATABASE_NAME,
                null,
                DATABASE_VERSION,
                new AndroidDBManagerHelper(ctx));


        SQLiteDatabase db;
		if (readonly)
			db = dbMgmt.getReadableDatabase();
		else
			db = dbMgmt.getWritableDatabase();

		return db;
	}

	static public void saveState(Context context, String state_key,
			Serializable state) throws IOException {
		SQLiteDatabase db = getDB(context, false);
		try {
			Freezer<DownloadJob> freezer = new Freezer<DownloadJob>();
			ContentValues data = new ContentValues();
			data.put("state_key", state_key);
			data.put("timestamp", System.currentTimeMillis());
			data.put("state", freezer.freeze(state));
			// The table shares its name with the database.
			db.replace(DATABASE_NAME, null, data);
		} finally {
			db.close();
		}
	}

	public static Object loadState(Context context, String state_key) {
		// Calls the deleting variant, so a second load of the same key returns null.
		return loadState(context, state_key, true);
	}

	public static Object loadState(Context context, String state_key,
			boolean delete) {
		// The handle is writable even for reads because the same call may delete the row.
		SQLiteDatabase db = getDB(context, false);
		Freezer<Object> freezer = new Freezer<Object>();
		Object result = null;
		String query = "select state from " + DATABASE_NAME
				+ " where state_key=?";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(state_key) });
		// If several rows match, the last one that thaws successfully wins. A failed thaw is
		// logged and leaves the earlier result in place.
		while (c.moveToNext()) {
			try {
				result = freezer.thaw(c.getBlob(0));
			} catch (Exception e) {
				Log.e(context.getString(R.string.app_name),
						"Error thawing job", e);
			}
		}
		c.close();

		// The row is deleted even when thawing failed, so an unreadable state is discarded.
		if (delete)
			db.delete(DATABASE_NAME, "state_key = ?", new String[] { state_key });
		db.close();
		return result;
	}
}
