package com.pelvazo.common.slotradio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvazo.common.db.DatabaseManager;
import com.pelvazo.common.db.JarResDBManagerHelper;
import com.pelvazo.common.model.Song;

/**
 * Handles all of the database access for the SlotRadio library
 */
public class SlotLibraryDataUtil
{
    /**
     * The name and version are used only when DB_PATH is null.
     */
    private static final String DATABASE_NAME = "slotradio_library";
    private static final int DATABASE_VERSION = 1;
    
    /**
     * When non-null, getDB opens this file path directly instead of the named database.
     */
    public static String DB_PATH = null;

    /** Channels Table Columns */
    private static final String COL_CHANNEL_INDEX = "channel_index";
    private static final String COL_CHANNEL_NAME = "name";
    private static final String[] COLS_CHANNELS = {COL_CHANNEL_INDEX, COL_CHANNEL_NAME};

    /** Songs Table Columns */
    private static final String COL_SONG_ID = "id";
    private static final String COL_SONG_POS = "pos";
    private static final String COL_SONG_CHAN_INX = "channel_index";
    private static final String COL_SONG_ARTIST = "artist";
    private static final String COL_SONG_TITLE = "title";
    private static final String COL_SONG_ALBUM = "album";
    private static final String[] COLS_SONGS = {COL_SONG_ID, COL_SONG_CHAN_INX, COL_SONG_POS, COL_SONG_ARTIST,
    	COL_SONG_TITLE, COL_SONG_ALBUM};

    /**
     * Delete all records contained in the SlotRadio database
     */
    public static void clearAllRecords(Context context)
    {
    	// Each method opens its own handle and closes it before returning; only insertSong uses a
    	// handle owned by the caller.
    	SQLiteDatabase db = getDB(context, false);
    	
    	// The "1=1" clause matches every row, so both tables are emptied.
    	db.delete("channels", "1=1", null);
    	db.delete("songs", "1=1", null);
    	
    	db.close();
    }
    
    /**
     * Delete all songs associated with a given channelIndex 
     * @param channelIndex  An integer corresponding to the channelIndex to remove songs for
     */
    public static void deleteSongsForChannel(Context context, int channelIndex)
    {
    	SQLiteDatabase db = getDB(context, false);
    	
    	// channelIndex is an int joined into the clause, so the condition is always a numeric
    	// comparison.
    	db.delete("songs", SlotLibraryDataUtil.COL_SONG_CHAN_INX + "=" + channelIndex, null);
    	
    	db.close();
    }

    /**
     * Get all of the slot radio channels
     */
    public static SlotRadioChannel[] getAllChannels(Context context)
    {
    	SQLiteDatabase db = getDB(context, true);
    	
    	SlotRadioChannel[] allChannels = null;
    	// Ordered by channel_index, so the array follows channel order, not insertion order.
    	Cursor cursor = db.rawQuery("SELECT * FROM channels ORDER BY " + COL_CHANNEL_INDEX, null);
    	
    	if (cursor != null)
    	{
    		// The array is sized from the row count, so an empty table gives a zero-length array;
    		// null is returned only when no cursor comes back.
    		allChannels = new SlotRadioChannel[cursor.getCount()];
    		int i = 0;
    		while (cursor.moveToNext())
    		{
    			allChannels[i] = new SlotRadioChannel(cursor.getInt(cursor.getColumnIndexOrThrow(COL_CHANNEL_INDEX)),
    					cursor.getString(cursor.getColumnIndexOrThrow(COL_CHANNEL_NAME)));
    			i++;
    		}
    		cursor.close();
    	}
    	
    	db.close();
    	return allChannels;
    }

    /**
     * Get all of the songs in the library
     */
    public static Song[] getAllSongs(Context context)
    {
    	SQLiteDatabase db = getDB(context, true);
    	
    	Song[] allSongs = null;
    	// No ORDER BY, so the array's order is whatever the database returns.
    	Cursor cursor = db.rawQuery("SELECT * FROM songs", null);
    	
    	if (cursor != null)
    	{
    		allSongs = new Song[cursor.getCount()];
    		int i = 0;
    		while (cursor.moveToNext())
    		{
    			Song song = new Song();
    			song.artist = cursor.getString(cursor.getColumnIndexOrThrow(COL_SONG_ARTIST));
    			song.album = cursor.getString(cursor.getColumnIndexOrThrow(COL_SONG_ALBUM));
    			song.title = cursor.getString(cursor.getColumnIndexOrThrow(COL_SONG_TITLE));
    			song.song_id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SONG_ID));
    			// Every song read from this library gets song_type 32, the same as in getSong.
    			song.song_type = 32;
    			
    			allSongs[i] = song;
    			i++;
    		}
    		cursor.close();
    	}
    	
    	db.close();
    	return allSongs;
    }
    
    
    /**
     * Get the channel for the given channelIndex.  Returns null if no channel for the given channelIndex
     * can be found.
     */
    public static SlotRadioChannel getChannel(Context context, int channelIndex)
    {
    	SQLiteDatabase db = getDB(context, true);
    	
    	SlotRadioChannel channel = null;
		Cursor channelCursor = db.query("channels", COLS_CHANNELS, COL_CHANNEL_INDEX + " = " + channelIndex, null, null, null, null);
		if (channelCursor != null)
		{
			// Only the first matching row is used; with no match the result stays null.
			if (channelCursor.moveToFirst())
			{
				channel = new SlotRadioChannel(channelIndex, channelCursor.getString(
	    				channelCursor.getColumnIndexOrThrow(COL_CHANNEL_NAME)));
			}
				
			channelCursor.close();
		}
    	
    	db.close();
    	return channel;
    }
    
    /**
     * Get a readable or writable SQLite Database.  Opens DB_PATH directly if it is set,
     * otherwise goes through a DatabaseManager.
     * @param readOnly  True if a readable database is enough, otherwise you get a writable database
     */
    public static SQLiteDatabase getDB(Context context, boolean readOnly)
    {
    	// Every caller must close the returned database.
    	SQLiteDatabase db;
    	if (DB_PATH == null)
    	{
    		DatabaseManager dbManager = new DatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION, new JarResDBManagerHelper());
	    	db = readOnly ? dbManager.getReadableDatabase() : dbManager.getWritableDatabase();
    	} else {
    		// Opening by path bypasses DatabaseManager, so no create or upgrade step runs and the
    		// file must already exist.
    		db = SQLiteDatabase.openDatabase(DB_PATH, null, readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
    	}
    	return db;
    }
    
    /**
     * Tally up all of the channels in the SlotRadioLibrary database
     */
    public static int getNumberChannels(Context context)
    {
    	SQLiteDatabase db = getDB(context, true);
    	
    	int cnt = 0;
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM channels", null);
    	
    	if (cursor != null)
    	{
	    	if (cursor.moveToFirst())
	    	{
	    		// COUNT(*) always yields one row, so cnt stays 0 only when the cursor is null or
	    		// empty.
	    		cnt = cursor.getInt(0);
	    	}
	    	cursor.close();
    	}
    	
    	db.close();
    	return cnt;
    }
    
    /**
     * Get a Song for a given channelIndex and which song (0 == current, 1 == next song in playlist)
     * @param channelIndex   The channelIndex to access the song
     * @param which  0 for current, 1 for next song
     */
    public static Song getSong(Context context, int channelIndex, int which)
    {
    	SQLiteDatabase db = getDB(context, true);
    	
    	Song s = null;
		// which is the song's pos within the channel, 0 for current and 1 for next; with no match
		// this returns null.
		Cursor songCursor = db.rawQuery("SELECT * FROM songs WHERE " + COL_SONG_CHAN_INX + "=" + channelIndex + " AND " + COL_SONG_POS +
    			"=" + which, null);

		if (songCursor != null)
		{
			if (songCursor.moveToFirst())
			{
				s = new Song();
				s.artist = songCursor.getString(songCursor.getColumnIndexOrThrow(COL_SONG_ARTIST));
				s.album = songCursor.getString(songCursor.getColumnIndexOrThrow(COL_SONG_ALBUM));
				s.title = songCursor.getString(songCursor.getColumnIndexOrThrow(COL_SONG_TITLE));
				s.song_id = songCursor.getInt(songCursor.getColumnIndexOrThrow(COL_SONG_ID));
				s.song_type = 32;
			}
			songCursor.close();
		}
    	
    	db.close();
    	return s;
    }
    
    /**
     * Get the song ID for a given channelIndex and which song (0 == current, 1 == next song in playlist)
     * @param channelIndex   The channelIndex to access the song
     * @param which  0 for current, 1 for next song
     */
    public static long getSongId(Context context, int channelIndex, int which)
    {
    	SQLiteDatabase db = getDB(context, true);
    	
    	// 0 is returned when no song matches the channel and position.
    	long songId = 0L;
    	Cursor cur = db.rawQuery("SELECT " + COL_SONG_ID +" FROM songs WHERE " + COL_SONG_CHAN_INX + "=" + channelIndex + " AND " + COL_SONG_POS +
    			"=" + which, null);
    	
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			songId = cur.getLong(0);
    		}
    		
    		cur.close();
    	}
    	
    	db.close();
    	return songId;
    }
    
    /**
     * Insert the radio stations into the database
     */
    public static void insertChannels(Context context, SlotRadioChannel[] channels)
    {
    	SQLiteDatabase writableDB = getDB(context, false);
    	
    	// channels must not be null; each element becomes its own row.
    	for (int i=0; i<channels.length; i++)
    	{
	    	ContentValues chanVals = new ContentValues();
	    	chanVals.put(COL_CHANNEL_INDEX, channels[i].channel_index);
	    	chanVals.put(COL_CHANNEL_NAME, channels[i].channel_name);
	    	writableDB.insert("channels", null, chanVals);
    	}
    	
    	writableDB.close();
    }
    
    /**
     * Insert a song into the SlotRadio library database
     */
    public static long insertSong(SQLiteDatabase writableDB, int channelId, int pos, Song song)
    {
    	// The caller supplies and closes the writable database, so many songs can go through one
    	// handle. The id column is not set here, so the database assigns it. The return value is
    	// the new row id, or -1 if the insert fails.
    	ContentValues songValues = new ContentValues();
    	songValues.put(COL_SONG_POS, pos);
    	songValues.put(COL_SONG_CHAN_INX, channelId);
    	songValues.put(COL_SONG_ALBUM, song.album);
    	songValues.put(COL_SONG_ARTIST, song.artist);
    	songValues.put(COL_SONG_TITLE, song.title);
    	return writableDB.insert("songs", null, songValues);
    }
}
