/*
 * Holds the lyric lines for one song, along with its language, version, YouTube video id, status
 * and block code. Lines are looked up by playback position by comparing each line's position
 * against the song position. Status changes are posted through a Handler, so the registered
 * listener runs later on that handler's thread. Parceling writes and reads the fields in one fixed
 * order.
 */
package com.motorola.cmp.common;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SongLyrics implements ISongLyrics, Parcelable {
	private Song mSong;
	private String mLanguageCode = null;
	private String mYouTubeVideoId = null;
	private int mVersion = 0;
	/**
	 * Status codes set in the shown code: 5 for a song missing its artist or title, 6 for no
	 * lines, 7 for lines without timing, and 0 for timed lines.
	 */
	public int mStatus = 0;
	private ArrayList<LyricLine> mLyrics = new ArrayList<LyricLine> ();
	private boolean mForceRecode;
	private int mBlockCode;
	
	private OnStatusChangeListener mStatusChangedListener;
	
	public SongLyrics() {}
	
	public interface OnStatusChangeListener {
		public void onStatusChange(int status);
	};
	
	public SongLyrics(Song s, String language_code) {
		mSong = s;
		mLanguageCode = language_code;
	}
	
	/**
	 * The copy shares the source's list object and Song reference. Version, status, block code and
	 * video id are not copied, and the cast needs the source list to be an ArrayList.
	 */
	public SongLyrics(SongLyrics sl) {
		mLanguageCode = sl.getLanguage();
		mSong = sl.getSong();
		mLyrics = (ArrayList<LyricLine>)sl.getAllLyrics();
	}
	
	public LyricLine getLyricLine(int index) {
		return  mLyrics != null && index >= 0 && index < mLyrics.size() ? mLyrics.get(index) : null;
	}
	
	public void setSong(Song s) {
		mSong = s;
		
		// Status becomes 5 when the song is null or has an empty or null artist or title. The
		// lines are cleared in every case.
		if((s == null) || (s.artist == null) || (s.title == null) ||
			s.artist.length() == 0 || s.title.length() == 0) {
			setStatus(5);
		}
		
		mLyrics.clear();
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public void setOnStatusChangeListener(OnStatusChangeListener listener) {
		mStatusChangedListener = listener;
	}
	
	public Song getSong() {
		return mSong;
	}
	
	public void setLanguage(String language_code) {
		mLanguageCode = language_code;
	}
	
	public String getLanguage() {
		return mLanguageCode;
	}
	
	public void setVersion(int version) {
		mVersion = version;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public void setStatus(int status) {
		
		updateStatus(status);
	}

	
	public void setYouTubeVideoId(String vidId) {
	    mYouTubeVideoId = vidId;
	}
	
	public String getYouTubeVideoId() {
	    return mYouTubeVideoId;
	}
	
	
	private void updateStatus(int status) {
		mStatus = status;
		// Only posts a message. The listener reads mStatus when the message is handled, so two
		// quick updates can both report the later value.
		statusChangedHandler.sendEmptyMessage(0);
	}
	
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs this
	 * object.
	 */
	private final Handler statusChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(mStatusChangedListener != null) {
            	mStatusChangedListener.onStatusChange(mStatus);
            }
        }
    };
	
	/**
	 * Marks every line as unsynced (-1), and hasTiming reports false until clearForceResync is
	 * called.
	 */
	public void forceResync() {
		for(LyricLine l : mLyrics) {
			l.setPosition(-1L);
		}
		mForceRecode = true;
	}
	
	public void clearForceResync() {
		mForceRecode = false;
	}
	
	public int getLyricLineCount() {
		return mLyrics == null ? 0 : mLyrics.size();
	}
	
	public boolean hasTiming() {
		// Timing is judged from the first line only.
		return mForceRecode ? false :
			(mLyrics.size() <= 0 ? false : mLyrics.get(0).hasTiming());
	}
	
	public LyricLine getLyricLine(long songPosition) {
	    LyricLine line = null;
	    if(mLyrics.size() <= 0) {
	        return line;
	    }
	    
	    int lyricIndex = getLyricIndex(songPosition);
	    if(lyricIndex != -1) {
	        line = mLyrics.get(lyricIndex);
	    }
	    
	    return line;
	}
	
	/**
	 * Returns the index just before the first line after index 0 whose position exceeds
	 * songPosition. With positions [0, 1000, 2000] and 1500 it returns 1. Past the end it returns
	 * size-1, and before the second line it returns 0.
	 */
	public int getLyricIndex(long songPosition) {
	    int i;
        for(i=1; i<mLyrics.size(); i++) {
            if(mLyrics.get(i).getPosition() > songPosition) {
                break;
            }
        }
        
        return (i-1);
	}
	
	public LyricLine getPrevLyricLine(long songPosition) {
		if(mLyrics.size() > 0) {
			// Two lines before the first later line: with positions [0, 1000, 2000, 3000] and 2500
			// the loop stops at i=3 and returns index 1. If no line is later, the result is
			// size-2, or 0 when there is a single line.
			int tempPos = Math.max(mLyrics.size() - 2, 0);
			for(int i=2; i<mLyrics.size(); i++) {
				if(mLyrics.get(i).getPosition() > songPosition) {
					tempPos = i-2;
					break;
				}
			}
			
			if(tempPos < 0) {
				return null;
			}
			
			return mLyrics.get(tempPos);
		}
		
		return null;
	}
	/**
	 * Returns the first line after index 0 that is later than songPosition or unsynced (negative).
	 * It returns null when there is only one line or no such line exists.
	 */
	public LyricLine getNextLyricLine(long songPosition) {
		if(mLyrics.size() > 0) {
			int tempPos = 0;
			for(int i=1; i<mLyrics.size(); i++) {
				if(mLyrics.get(i).getPosition() > songPosition || mLyrics.get(i).getPosition() < 0L) {
					tempPos = i;
					break;
				}
			}
			
			return (tempPos >= mLyrics.size() || tempPos == 0 ? null : mLyrics.get(tempPos));
		}
		
		return null;
	}

	
	public String getLyricString(long songPosition) {
		LyricLine l = getLyricLine(songPosition);
		return (l == null ? null : l.getLyricString());
	}
	public String getPrevLyricString(long songPosition) {
		LyricLine l = getPrevLyricLine(songPosition);
		return (l == null ? null : l.getLyricString());
	}
	public String getNextLyricString(long songPosition) {
		LyricLine l = getNextLyricLine(songPosition);
		return (l == null ? null : l.getLyricString());
	}
	
	public List<LyricLine> getAllLyrics() {
		return mLyrics;
	}
	
	/**
	 * Replaces all lines and sets status 6, 7 or 0 from the new content.
	 */
	public void setAllLyrics(LyricLine[] lines) {
		mLyrics.clear();
		
		for(int i=0; i<lines.length; i++) {
			mLyrics.add(lines[i]);
		}
		
		if(mLyrics.size() <= 0) {
			updateStatus(6);
		}
		else if(!hasTiming()) {
			updateStatus(7);
		}
		else {
			updateStatus(0);
		}
		
		
	}
	
	public void clearLyrics() {
		mLyrics.clear();
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so any change to one must
	 * be made in the other.
	 */
	public SongLyrics(Parcel p) {
		mForceRecode = p.readInt() == 1;
		mVersion = p.readInt();
		mStatus = p.readInt();
		mBlockCode = p.readInt();
		mLanguageCode = p.readString();
		mYouTubeVideoId = p.readString();
		mSong = p.readParcelable(getClass().getClassLoader());
		mLyrics = (ArrayList<LyricLine>) p.readSerializable();
	}
	
	 public void writeToParcel(Parcel dest, int flags) {
		 dest.writeInt(mForceRecode ? 1 : 0);
		 dest.writeInt(mVersion);
		 dest.writeInt(mStatus);
		 dest.writeInt(mBlockCode);
		 dest.writeString(mLanguageCode);
		 dest.writeString(mYouTubeVideoId);
		 dest.writeParcelable(mSong, 0);
		 dest.writeSerializable(mLyrics);
	 }
	 
	 public static final Parcelable.Creator<SongLyrics> CREATOR
     		= new Parcelable.Creator<SongLyrics>() {
		
		public SongLyrics createFromParcel(Parcel in) {
			return new SongLyrics(in);
		}
		
		public SongLyrics[] newArray(int size) {
			return new SongLyrics[size];
		}
     };

	public int getBlockCode() {
		return mBlockCode;
	}
	
	public void setBlockCode(int code) {
		mBlockCode = code;
	}
}
