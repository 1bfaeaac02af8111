/*
 * Stores song-search results in a local SQLite table named search_history, where each row holds a
 * recording path, a timestamp and the whole result serialized to a blob by FreezerE. Each method
 * opens its own database through getDB and closes it before returning. getAllHistory reads rows
 * newest first and returns the most recent ones. It hands older rows to the caller's queue and
 * deletes them from the table.
 */
package com.pelvazo.partner.midomi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelvazo.common.FreezerE;
import com.pelvazo.common.db.DatabaseManager;
import com.pelvazo.common.partner.songid.OnResultDeletedListener;
import com.pelvazo.common.partner.songid.SearchResults;

import java.io.IOException;
import java.util.ArrayList;

public class SearchHistoryDb {
	private static final String DATABASE_NAME = "songid";
	private static final int DATABASE_VERSION = 1;
    public OnResultDeletedListener mListener = null;

    /**
     * A new DatabaseManager backed by ResourceDBHelper is built on every call; readOnly only
     * chooses between a readable and a writable handle.
     */
    public static SQLiteDatabase getDB(Context mContext, boolean readOnly){
        DatabaseManager dbMgr = new DatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION, new ResourceDBHelper());

        if(readOnly)
            return dbMgr.getReadableDatabase();
        return dbMgr.getWritableDatabase();
    }
    
    public static void addSearchResult(Context mContext, SearchResults history) throws IOException{
    	SQLiteDatabase db = getDB(mContext, false);

    	Log.d("Midomi", "attempting to add searchresult");
    	FreezerE<SearchResults> freezer = new FreezerE<SearchResults>();
    	ContentValues cv = new ContentValues();
    	cv.put("rec_path", history.recording_path);
    	cv.put("timestamp", history.search_time);
    	cv.put("data", freezer.freeze(history));
    	db.insert("search_history", null, cv);
    	db.close();
    }
    
    public static void updateTimestamp(Context mContext, SearchResults history) throws IOException{
    	SQLiteDatabase db = getDB(mContext, false);

    	Log.d("Midomi", "attempting to update search timestamp");
    	FreezerE<SearchResults> freezer = new FreezerE<SearchResults>();
    	// Rows are matched by recording path alone, so every row with that path gets the new
    	// timestamp and blob, and if none matches nothing is inserted.
    	SQLiteStatement st = db.compileStatement("UPDATE search_history SET timestamp = ?, data = ? where rec_path = ?");
    	st.bindLong(1, history.search_time);
    	st.bindBlob(2, freezer.freeze(history));
    	st.bindString(3, history.recording_path);
    	st.execute();
    	st.close();
    	db.close();
    }

    public static void deleteSearchResult(Context mContext, SearchResults history) {
    	SQLiteDatabase db = getDB(mContext, false);

    	Log.d("Midomi", "attempting to delete Search Result");
    	// Removes every row sharing the recording path, not just one entry.
    	SQLiteStatement st = db.compileStatement("DELETE from search_history where rec_path = ?");
    	st.bindString(1, history.recording_path);
    	st.execute();
    	st.close();
    	db.close();
    }

    /**
     * fileQueue is appended to once more than 26 rows are read, so it must be non-null in that
     * case.
     */
    public static SearchResults[] getAllHistory(Context mContext, ArrayList<SearchResults> fileQueue){
    	SQLiteDatabase db = getDB(mContext, true);

    	FreezerE<SearchResults> freezer = new FreezerE<SearchResults>();
    	ArrayList<SearchResults> jobs = new ArrayList<SearchResults>();
    	int curr = 0;

    	// get all results, newest first
    	final Cursor cDBJobs = db.rawQuery("SELECT data, rec_path from search_history order by timestamp DESC", null);
    	while (cDBJobs.moveToNext()){
    		try {
    			SearchResults sr = freezer.thaw(cDBJobs.getBlob(0));

    			// keep only the most recent results - older ones are queued and deleted
    			if(curr > 25){
    				fileQueue.add(sr);
    				deleteSearchResult(mContext, sr);
    				curr++;
    			}else{
                    jobs.add(sr);
                    curr++;
    			}

    		} catch (Exception e) {
    			// A row that fails to thaw is skipped, is not counted and stays in the table.
    			Log.e("Midomi", "Error thawing job", e);
    		}
    	}
    	cDBJobs.close();

    	db.close();
        SearchResults[] retval = new SearchResults[jobs.size()];
        jobs.toArray(retval);
        return retval;
    }
}
