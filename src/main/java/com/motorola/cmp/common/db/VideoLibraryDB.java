/*
 * Stores Video objects in a local SQLite table as serialized blobs next to their title. Writers
 * open a database through getDB, act and close it themselves. Reading is split: the caller opens a
 * database, gets a cursor from getAllVideos, turns its rows into videos with getVideoArrayFrom,
 * then closes both.
 */
package com.motorola.cmp.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.cmp.common.FlurryAgent;
import com.pelvazo.common.FreezerE;
import com.pelvazo.common.Log;
import com.pelvazo.common.db.DatabaseManager;
import com.pelvazo.common.model.Video;

import java.util.ArrayList;
import java.util.List;

public class VideoLibraryDB
{
	private static final String DATABASE_NAME    = "video_library";
	private static final int DATABASE_VERSION = 1;
	
    /**
     * Builds a new DatabaseManager on every call, so each caller gets its own handle and must
     * close it.
     */
    public static SQLiteDatabase getDB(Context ctx, boolean readonly)
    {
    	DatabaseManager dbMgmt = new DatabaseManager(ctx, DATABASE_NAME, null, DATABASE_VERSION,
    				new AndroidDBManagerHelper(ctx));
            
        return dbMgmt.getDatabase(readonly);
    }    
	
	public static void addVideo(Context ctx, Video vid)
	{
		FlurryAgent.onEvent("video added to library");
		
		SQLiteDatabase db = getDB(ctx, false);
		if(db != null)
		{
		    FreezerE<Video> freezer = new FreezerE<Video>(); 
	        ContentValues data = new ContentValues(); 
	        try {
		        data.put("title", vid.video_title);
		        data.put("data", freezer.freeze(vid));
		        
	        	// insert returns the new row id, or -1 on failure, so only a positive id is copied
	        	// back into vid.mylibrary_id; the long id is narrowed to int.
	        	int id = (int) db.insert(DATABASE_NAME, null, data);
	        	if (id > 0) {
	        		vid.mylibrary_id = id;
	        	}
	        }
	        catch (Exception e) {
	        	// freeze exception 
	        }
	        finally {
	        	// Runs even when freezing or inserting throws, because those exceptions are
	        	// swallowed above.
	        	db.close();
	        }
		}
	}

    public static void deleteVideo(Context ctx, int id)
    {
        SQLiteDatabase db = getDB(ctx, false);
        if(db != null)
        {

            try
            {
                db.delete(DATABASE_NAME, "video_id = " + id, null);
            }
            catch (Exception e)
            {
                Log.e("PelvaZo","Exception on deleteVideo!", e);
            }
            finally {
                db.close();
            }
        }
    }
	
	public static Cursor getAllVideos(Context ctx, SQLiteDatabase db)
	{
		Cursor c = null;
		if (db != null) {
			try {
				// Renames video_id to _id so the cursor can back a CursorAdapter; the cursor stays
				// open and the caller closes it along with db.
				c = db.rawQuery("SELECT video_id as _id, data"
						+ " from "+DATABASE_NAME+" order by title"
						+ " DESC", null);
			} catch (Throwable e) {
				throw e;
			}
		}
		return c;
	}

	public static Video[] getVideoArrayFrom(Context ctx, Cursor cursor)
	{
		if(cursor == null) return null;
		FreezerE<Video> freezer = new FreezerE<Video>(); 

	    List<Video> vids = new ArrayList<Video>();
		if (cursor.moveToFirst())
		{
			Video v;
	        while (!cursor.isAfterLast())
	        {
	            try
	            {
	                // Column 1 is the frozen blob and column 0 the id, in the order selected by
	                // getAllVideos.
	                v = freezer.thaw(cursor.getBlob(1));
                    if(v != null)
                    {
                        v.mylibrary_id = cursor.getInt(0);
                        vids.add(v);
                    }
	            }
	            catch (Exception e)
	            {
	            	// FIXME: should show a toast or something?
	                Log.e("PelvaZo", "Error thawing video", e);
	            }
	            // Advances even after a failed or null row, so one bad blob skips only that video.
	            cursor.moveToNext();
	        }

		}
        // An empty result gives null rather than a zero-length array; the cursor is left open for
        // the caller.
        return 0 == vids.size() ? null : vids.toArray(new Video[vids.size()]); 
	}
}
