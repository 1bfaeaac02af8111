/*
 * Holds one line of lyrics: its text, its index and its time position in the song, where
 * NO_POSITION (-1) marks a line with no timing, which clearPosition restores.
 */
package com.pelvazo.common.model;

import java.io.Serializable;

/**
 * Represents a line of lyrics at a specific time in the song.
 */
public class LyricLine implements Serializable {
    public static final int NO_POSITION = -1;

    private long mPosition = NO_POSITION;
    private String mLyricString = "";
    private int mIndex = -1;
    
    public LyricLine(int index, long position, String lyricString) {
        mIndex = index; 
        mPosition = position;
        mLyricString = lyricString;
    }
    
    public void clearPosition() {
        mPosition = NO_POSITION;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    public String getLyricString() {
        return mLyricString;
    }
    
    public long getPosition() {
        return mPosition;
    }
    
    /**
     * Any negative position counts as untimed, not only NO_POSITION, while position 0 counts as
     * timed.
     */
    public boolean hasTiming() {
        return (mPosition >= 0);
    }
    
    public void setPosition(long pos) {
        mPosition = pos;
    }
    
    @Override
    public String toString() {
        return mLyricString;
    }

}
