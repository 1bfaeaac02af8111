/*
 * Holds one lyric line: its text, its index, and an optional playback position. Any negative
 * position, including NO_POSITION (-1), marks the line as untimed; hasTiming reads that marker and
 * clearPosition restores it.
 */
package com.motorola.cmp.common.model;

import java.io.Serializable;

public class LyricLine implements Serializable {

    public static final int NO_POSITION = -1;
    private long mPosition = NO_POSITION;
    private int mIndex = NO_POSITION;
    private String mLyricString = "";

    public LyricLine(int index, long position, String lyricLine) {
        mIndex = index;
        mPosition = position;
        mLyricString = lyricLine;
    }

    public String getLyricString() {
        return mLyricString;
    }

    public long getPosition() {
        return mPosition;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setPosition(long pos) {
        mPosition = pos;
    }

    /**
     * A position of 0 counts as timed, so only negative values mean no timing.
     */
    public boolean hasTiming() {
        return mPosition >= 0;
    }

    /**
     * Remove timing data for this lyric line.
     */
    public void clearPosition() {
        mPosition = NO_POSITION;
    }

    @Override
    public String toString() {
        return mLyricString;
    }
}
