package com.pelvazo.common.model;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents all information related to the lyrics of a song.
 */
public class SongLyrics implements ISongLyrics, Parcelable {
	/**
	 * mLanguageCode, mSong and mLyrics are the only fields the copy constructor carries over.
	 */
	private String mLanguageCode = null;
	private String mYouTubeVideoId = null;
	private int mVersion = 0;
	/**
	 * Public, so code that assigns it directly skips the handler and no listener is told;
	 * setStatus notifies.
	 */
	public int mStatus = 0;
	private Song mSong = null; //!< The song 
	private ArrayList<LyricLine> mLyrics = new ArrayList<LyricLine>();
	private boolean mForceRecode = false;
	private OnStatusChangeListener mStatusChangedListener = null;
	
	public static interface OnStatusChangeListener {
		public void onStatusChange(int status);
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so build
	 * SongLyrics (also from a Parcel) on a thread with a Looper; the listener then runs on that
	 * thread.
	 */
	private final Handler statusChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mStatusChangedListener!=null) 
				mStatusChangedListener.onStatusChange(mStatus);
		}
	};
	
	public SongLyrics() {
	}
	
	/**
	 * @param song
	 * @param languageCode
	 */
	public SongLyrics(Song song, String languageCode) {
		mSong = song;
		mLanguageCode = languageCode;
	}

	/**
	 * Copy constructor; the new object shares the lyric list of the source.
	 * @param lyrics
	 */
	public SongLyrics(SongLyrics lyrics) {
		mLanguageCode = lyrics.getLanguage();
		mSong = lyrics.getSong();
		// The cast holds because getAllLyrics returns the backing ArrayList, so both objects see
		// each other's line changes.
		mLyrics = (ArrayList<LyricLine>)lyrics.getAllLyrics();
	}
	
	/**
	 * Parcelable constructor
	 */
	@SuppressWarnings("unchecked")
	public SongLyrics(Parcel data) {
		// Reads must follow the exact order of writeToParcel.
		mForceRecode = (data.readInt() == 1);
		mVersion = data.readInt();
		mStatus = data.readInt();
		mLanguageCode = data.readString();
		mYouTubeVideoId = data.readString();
		mSong = (Song) data.readParcelable(getClass().getClassLoader());
		mLyrics = (ArrayList<LyricLine>)data.readSerializable();
	}
	
	/**
	 * Private internal method to reset status and fire callbacks as necessary
	 * @param status
	 */
	private void updateStatus(int status) {
		mStatus = status;
		// Dropping any queued message first collapses rapid changes into one callback, which
		// reports mStatus as it is at delivery, not the value passed here.
		statusChangedHandler.removeMessages(0);
		statusChangedHandler.sendEmptyMessage(0);
	}
	
	@Override
	public void clearForceResync() {
		mForceRecode = false;
	}
	 
	@Override
	public void clearLyrics() {
		mLyrics.clear();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void forceResync() {
		// -1 marks every line as untimed; with mForceRecode set, hasTiming reports false until
		// clearForceResync.
		for( int i =0; i<mLyrics.size(); ++i ) {
			mLyrics.get(i).setPosition(-1);
		}
		mForceRecode = true;
	}
	
	@Override
	public List<LyricLine> getAllLyrics() {
		return mLyrics;
	}
	
	@Override
	public String getLanguage() {
		return mLanguageCode;
	}
	
	/**
	 * Internal method for returning the index of our lyric array for the current
	 * song time. The first line is returned when the time is before all lines.
	 * 
	 * @param mseconds
	 * @return
	 */
	public int getLyricIndex(long mseconds) {
		// Without timing this is always 0. With timing it is the last line starting at or before
		// mseconds, never below 0. Example: starts 0, 1000, 2000 and mseconds 1500 give 1;
		// mseconds 500 gives 0.
		int retval = 0;
		if(hasTiming()) {
			retval = 1;
			while(retval < mLyrics.size() && mLyrics.get(retval).getPosition()<=mseconds)
				retval++;

			retval--;
		}
		//else no points to track.
		return retval;
	}
	
	public LyricLine getLyricLine(int index) {
		if( mLyrics==null || index <0 || index>=mLyrics.size()) return null;
		return mLyrics.get(index);
	}
	
	@Override
	public LyricLine getLyricLine(long mseconds) {
		LyricLine retval = null;
		if (mLyrics.size()> 0) {
			int index = getLyricIndex( mseconds );
			if( index != -1 ) {
				retval = mLyrics.get(index);
			}
		}
		return retval;
	}
	
	public int getLyricLineCount() {
		if( mLyrics==null ) return 0;
		else return mLyrics.size();
	}
	
	@Override
	public String getLyricString(long mseconds) {
		LyricLine currentLyricLine = getLyricLine( mseconds );  
		if( currentLyricLine==null ) return null;
		return currentLyricLine.getLyricString();
	}

	@Override
	public LyricLine getNextLyricLine(long mseconds) {
		LyricLine retval = null;
		if (mLyrics.size() > 0) {
			int lindex = 1;
			// Stops at the first line starting after mseconds or carrying a negative position.
			// Example: starts 0, 1000, 2000 and mseconds 1500 give the line at 2000; mseconds 2500
			// runs off the end and gives null.
			while( lindex < mLyrics.size() && mLyrics.get(lindex).getPosition() <= mseconds && mLyrics.get(lindex).getPosition()>=0  ) 
				lindex++;
			
			//off the deep end, return null
			if(lindex>=mLyrics.size())
				lindex=0;
			
			// Note: we only return the next lyric line if 'lindex' is a valid index and it is not the case that 'mseconds'
			//		 is less than the time associated with the first lyric line
			if (lindex != 0 && lindex < mLyrics.size())
				retval = mLyrics.get(lindex);		
		}
		return retval;
	}
	
	@Override
	public String getNextLyricString(long mseconds) {
		LyricLine nextLyricLine = getNextLyricLine( mseconds );  
		if( nextLyricLine==null ) return null;
		return nextLyricLine.getLyricString();
	}
	
	@Override
	public LyricLine getPrevLyricLine(long mseconds) {
		LyricLine retval = null;
		if (mLyrics.size() > 0) {
			int lindex = 2;
			// Scanning from index 2 and stepping back two lands one line before the current one.
			// Example: starts 0, 1000, 2000, 3000 and mseconds 2500 stop at index 3 and return the
			// line at 1000.
			while( lindex < mLyrics.size() && mLyrics.get(lindex).getPosition() <= mseconds ) 
				lindex++;

			//the scan stops at the end at most, so this steps back to the line before the current one
			if(lindex>mLyrics.size())
				lindex=0;
			else 
				lindex-=2;
			
			// Note: we only return the previous lyric line if 'lindex' is non-negative
			if (lindex >= 0)
				retval = mLyrics.get(lindex);
		}
		return retval;
	}
	
	@Override
	public String getPrevLyricString(long mseconds) {
		LyricLine prevLyricLine = getPrevLyricLine( mseconds );  
		if( prevLyricLine == null ) return null;
		return prevLyricLine.getLyricString();
	}
	
	@Override
	public Song getSong() {
		return mSong;
	}
	
	@Override
	public int getStatus() { return mStatus; }

	@Override
	public int getVersion() {
		return mVersion;
	}
	
	public String getYouTubeVideoId() {
		return mYouTubeVideoId;
	}
	
	@Override
	public boolean hasTiming() {
		if(mForceRecode)
			return false;

		// Only the first line decides whether the whole lyric counts as timed.
		if(mLyrics.size()<=0)
			return false;
		else
			return mLyrics.get(0).hasTiming();
	}
	
	/**
	 * Replaces all current lyrics with the lines of the array passed in
	 * 
	 * @param newLyrics
	 */
	@Override
	public void setAllLyrics(LyricLine[] newLyrics) {
		// The list is cleared before the array is read, so a null array leaves it empty and
		// throws.
		mLyrics.clear();
		for( int i=0; i<newLyrics.length; ++i ) {
		   mLyrics.add(newLyrics[i]);
		}
		// Empty input gives status 6, lines without timing or with a forced resync pending give 7,
		// otherwise 0.
		if( mLyrics.size()<=0 ) {
			updateStatus(6);
		} else if( !hasTiming() ) {
			updateStatus(7);
		} else {
			updateStatus(0);
		}
	}
	
	/**
	 * @param languageCode
	 * The language code of the lyrics
	 */
	@Override
	public void setLanguage(String languageCode) {
		mLanguageCode = languageCode;
	}
	
	/**
	 * @param listener
	 */
	@Override
	public void setOnStatusChangeListener(OnStatusChangeListener listener) {
		mStatusChangedListener = listener;
	}

	@Override
	public void setSong(Song song) {
		mSong = song;

		// Only a missing or empty artist or title changes the status; a valid song keeps the
		// previous status while the lines are still cleared.
		if(song==null || song.artist==null || song.title==null || 
		song.artist.length()==0 || song.title.length()==0) {
			setStatus(5);
		}
		
		//clear out lyrics
		mLyrics.clear();
	}

	/**
	 * @param status
	 * The status of this lyric (e.g., lyrics not found for a song.)
	 */
	@Override
	public void setStatus(int status) {
		updateStatus(status);
	}
	
	@Override
	public void setVersion(int version) {
		this.mVersion = version;
	}
	
	public void setYouTubeVideoId(String youTubeVideoId) {
		this.mYouTubeVideoId = youTubeVideoId;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mForceRecode ? 1 : 0);
		dest.writeInt(mVersion);
		dest.writeInt(mStatus);
		dest.writeString(mLanguageCode);
		dest.writeString(mYouTubeVideoId);
		dest.writeParcelable(mSong, 0);
		// The list goes through Java serialization, so every LyricLine it holds must be
		// serializable or the write fails.
		dest.writeSerializable(mLyrics);
	}
	
    public static final Parcelable.Creator<SongLyrics> CREATOR = new Parcelable.Creator<SongLyrics>() {
        public SongLyrics createFromParcel(Parcel in) {
			return new SongLyrics(in);
        }

        public SongLyrics[] newArray(int size) {
            return new SongLyrics[size];
        }
    };
}
