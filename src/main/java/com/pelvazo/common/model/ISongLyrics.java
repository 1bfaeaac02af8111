package com.pelvazo.common.model;

import java.util.List;

/**
 * Lyrics for one song, with per-line timing, a status code and a language.
 */
public interface ISongLyrics {
    /**
     * Status codes used by setStatus and getStatus and passed to onStatusChange.
     * STATUS_LYRICS_OK_NO_TIMING differs from STATUS_OK in that the text is present but the lines
     * carry no timing.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_SEARCHING = 1;
    public static final int STATUS_CAN_NOT_CONNECT = 2;
    public static final int STATUS_INVALID_FORMAT = 3;
    public static final int STATUS_UNKNOWN_ERROR = 4;
    public static final int STATUS_NOT_ENOUGH_SONG_INFO = 5;
    public static final int STATUS_NO_LYRICS_YET = 6;
    public static final int STATUS_LYRICS_OK_NO_TIMING = 7;
    public static final int STATUS_BLOCKED_BY_PUBLISHER = 8;

    /**
     * need to implement resync of lyrics before showing them
     */
    public void forceResync();
    
    /**
     * clears the sync - so that caller knows it is in the past
     */
    public void clearForceResync();
    
    public void setOnStatusChangeListener(SongLyrics.OnStatusChangeListener sc);
    
    public void setAllLyrics(LyricLine[] lyrics);
    
    public void clearLyrics();
    
    public List<LyricLine> getAllLyrics() ;
    
    /**
     * Searches if there are any text lines that should be displayed at this time
     * @param time
     * @return null if no lines should be displayed
     */
    public LyricLine getLyricLine(long time);    
    
    /**
     * @param time
     * @return null if no lines following given position
     */
    public LyricLine getNextLyricLine(long time);
    
    /**
     * @param time
     * @return null if no lines preceding given position
     */
    public LyricLine getPrevLyricLine(long time);
    
    /**
     * Searches if there are any text lines that should be displayed at this time
     * @param time
     * @return null if no lines should be displayed
     */
    public String getLyricString(long time);
        
    /**
     * @param time
     * @return null if no lines following given position
     */
    public String getNextLyricString(long time);
    
    /**
     * @param time
     * @return null if no lines preceding given position
     */
    public String getPrevLyricString(long time);
   
    /**
     * Tells whether the lyrics carry timing, which the time-based getters below rely on.
     */
    public boolean hasTiming();
    public int getStatus();
    public void setStatus(int statusCode);
    public int getVersion();
    public void setVersion(int version);

    public void setSong(Song song);

    public Song getSong();
    
    public String getLanguage();
    
    public void setLanguage(String language);
    
    /**
     * Receives the new status code whenever the status changes.
     */
    public interface onStatusChangeListener {
        public void onStatusChange(int newStatusCode);
    }    
}
