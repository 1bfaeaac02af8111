/*
 * Reads column 0 of every cursor row as an int, in row order, into an array.
 */
package com.motorola.cmp.common;

import android.database.Cursor;

public class SQLUtils {

    public static int[] getAllIds(Cursor pCursor) {
    	return getAllIds(pCursor, false);
    }

    /**
     * Returns null for a null cursor or zero rows, never an empty array. The cursor is not closed
     * and is left past its last row.
     */
    public static int[] getAllIds(Cursor pCursor, boolean pPannel) {
        if (pCursor == null) {
            return null;
        }
        int[] lRet = null;
        Log.d("PelvaZo", "SQLUtils - extracting ids from cursor. count: " + pCursor.getCount()); 
        if (pCursor.getCount() > 0 && pCursor.moveToFirst()) {
        	lRet = new int[pCursor.getCount()];
        	int lCnt1 = 0;
        	
        	do {
        		lRet[lCnt1++] = pCursor.getInt(0);
        	} while (pCursor.moveToNext());
        }
        return lRet;
    }
    
    
}
