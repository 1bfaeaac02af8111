/*
 * Persists serializable objects in a local SQLite table keyed by a string, so that state can be
 * saved and read back later. saveState serializes the object with Freezer and writes it with
 * replace, so a second save under the same key overwrites the first. loadState reads and thaws the
 * blob and by default then deletes the row, so a saved state can be read only once. Every call
 * opens its own helper and database and closes it before returning, and failures are logged rather
 * than thrown.
 */
package com.pelvazo.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvazo.common.Freezer;
import com.pelvazo.common.Log;

import java.io.IOException;
import java.io.Serializable;

public class AppStateDB {

    private static final String DATABASE_NAME = "app_state";
    private static final int DATABASE_VERSION = 1;

    /**
     * Returns null when the database cannot be opened, so callers must check. In read-only mode, a
     * failed readable open falls back to a writable one.
     */
    private static SQLiteDatabase getDB(Context ctx, boolean readonly) {

        AppStateDBHelper dbMgmt = new AppStateDBHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);

        SQLiteDatabase db = null;
        if(readonly)
        {
            try {
                db = dbMgmt.getReadableDatabase();
            } catch (Exception e) {
                try {
                    db = dbMgmt.getWritableDatabase();
                } catch (Exception e2) {
                    Log.e("PelvaZo", "Can not open DB", e2);
                    return null;
                }
            }
        }
        else
        {
            try {
                db = dbMgmt.getWritableDatabase();
            } catch (Exception e) {
                Log.e("PelvaZo", "Can not open DB", e);
                return null;
            }
        }

        return db;
    }

    public static void saveState(Context ctx, String jobKey, Serializable job) throws IOException
    {
        SQLiteDatabase db = AppStateDB.getDB(ctx, false);
        if(db != null)
        {
            try {
                Freezer<Object> f = new Freezer<Object>();

                ContentValues data = new ContentValues();
                data.put("state_key", jobKey);
                // Stored in milliseconds; loadState never reads it.
                data.put("timestamp", System.currentTimeMillis());
                data.put("state", f.freeze(job));

                // only one entry for each state key
                db.replace(DATABASE_NAME, null, data);

            } catch (Exception e) {
                Log.e("PelvaZo", "Could not serialize app state.", e);
            } finally {
                db.close();
            }
        }

    }

    public static Object loadState(Context ctx, String key)
    {
        return loadState(ctx, key, true);
    }

    /**
     * Opens the database writable because clear may delete the row. If thawing fails, the error is
     * logged inside the cursor block and the delete still runs, so that entry is discarded and
     * null is returned.
     */
    public static Object loadState(Context ctx, String key, boolean clear)
    {
        SQLiteDatabase db = AppStateDB.getDB(ctx, false);
        if(db != null)
        {
            Object o = null;
            try {
                Freezer<Object> f = new Freezer<Object>();
                String sql = "select state from app_state where state_key=?";
                Cursor c = db.rawQuery(sql, new String[] {key});
                if(c != null)
                {
                    try {
                        // state_key is the primary key, so at most one row matches; the loop keeps
                        // the last thawed value.
                        while(c.moveToNext()) {
                            o = f.thaw(c.getBlob(0));
                        }
                    } catch (Exception e) {
                        Log.e("AppStateDB", "Error thawing job", e);
                    } finally {
                        c.close();
                    }
                }

                if(clear) {
                    db.delete(DATABASE_NAME, "state_key = ?", new String[] {key});
                }
            }
            catch (Exception e)
            {
                Log.e("PelvaZo", "Could not deserialize object state", e);
            }
            finally
            {
                db.close();
            }

            return o;
        }
        return null;
    }

    private static class AppStateDBHelper extends SQLiteOpenHelper
    {
        /**
         * The table has the same name as the database, which is why DATABASE_NAME is also the
         * table passed to replace and delete.
         */
        private static final String SQL_CREATE =
            "CREATE TABLE '"+DATABASE_NAME+"' ("+
                    "\"state_key\" STRING PRIMARY KEY NOT NULL," +
                    "\"timestamp\" LONG NOT NULL," +
                    "\"state\" BLOB NOT NULL);";

        public AppStateDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
