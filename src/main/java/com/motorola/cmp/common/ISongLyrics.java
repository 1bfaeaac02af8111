package com.motorola.cmp.common;

import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.Song;

import java.util.List;

/**
 * Lyrics for one song, looked up by playback offset, with a status from the STATUS_ codes.
 */
public interface ISongLyrics {

	interface onStatusChangeListener {
		/**
		 * Receives one of the STATUS_ values below.
		 */
		public void onStatusChange(int newStatus);
	};
	
	/*
	 *  Status means: 
	 *  	may be an error
	 * 		may be we don't have lyrics
	 * 		etc.
	 */
	
	public static final int STATUS_OK 					= 0x000;	//Lyrics are OK to be displayed.
	/**
	 * The codes run 0 to 8 without gaps.
	 */
	public static final int STATUS_SEARCHING			= 0x001;	//New search initiated
	public static final int STATUS_CAN_NOT_CONNECT		= 0x002;	//Connection problems
	public static final int STATUS_INVALID_FORMAT		= 0x003;
	public static final int STATUS_UNKNOWN_ERROR		= 0x004;
	public static final int STATUS_NOT_ENOUGH_SONG_INFO	= 0x005;
	public static final int STATUS_NO_LYRICS_YET		= 0x006;
	public static final int STATUS_LYRICS_OK_NO_TIMING	= 0x007;
	public static final int STATUS_BLOCKED_BY_PUBLISHER	= 0x008;
	
	/**
	 * This method returns current status of the lyrics
	 * @return Status, see STATUS_XXX definitions
	 */
	public int getStatus();
	
	public void forceResync();
	
	public void clearForceResync();

	/**
	 * The Prev and Next variants return the neighbours of the line found at the same offset.
	 */
	public LyricLine getLyricLine(long offset);
	
	public String getLyricString(long offset);
	
	public LyricLine getNextLyricLine(long offset);

	public String getNextLyricString(long offset);
	
	public LyricLine getPrevLyricLine(long offset);
	
	public String getPrevLyricString(long offset);
	
	public boolean hasTiming();
	
	public void setAllLyrics(LyricLine[] lyrics);
	
	public List<LyricLine> getAllLyrics();
	
	public String getLanguage();
	
	public void setLanguage(String language);
	
	/**
	 * This takes SongLyrics.OnStatusChangeListener, not the nested onStatusChangeListener declared
	 * above.
	 */
	public void setOnStatusChangeListener(SongLyrics.OnStatusChangeListener listener);
	
	public void setVersion(int version);
	
	public int getVersion();
	
	public void setSong(Song song) ;
	
	public Song getSong();
	
	public void clearLyrics();
	
	public void setBlockCode(int blockCode);
	
	public int getBlockCode();
}
