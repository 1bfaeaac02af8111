package com.pelvazo.common.db;

import android.database.Cursor;

public class SQLUtils
{
    /**
     * Returns all values in the first column of the cursor as an array, or null if there are none.
     * Requires an Integer type to exist in (0,0).
     * @param c					Cursor
     * @return					int[] of all ids
     */
    public static int[] getAllIds(Cursor c)
    {
        return getAllIds(c, false);
    }
	
    /**
     * Returns null for a null or empty cursor. Otherwise reads column 0 of every row as an int,
     * which leaves the cursor past its last row.
     */
    public static int[] getAllIds(Cursor c, boolean isPlaylists)
    {
    	int[] ret = null;
        if(c == null) {
        	ret = null;
        }else  if(c.getCount() <= 0 || !c.moveToFirst()) {
        	ret = null;
	    } else {
	        // Sized by getCount, so each row fills exactly one slot.
	        ret = new int[c.getCount()];
	        int i = 0;
	        do {
	            ret[i++] = c.getInt(0);
	        } while(c.moveToNext());
	    }

        return ret;
    }


    /**
     * Returns all playlist ids in the first column of the cursor as an array or null if there are none.
     */
    public static int[] getAllPlaylistIds(Cursor c)
    {
    	return getAllIds(c, true);
    }
}
