/*
 * Base for views that show a song's lyrics in step with playback. setSong creates a SongLyrics,
 * attaches a status listener and starts a background FetchLyricsTask. Status callbacks update
 * mLyricValid and reach subclasses through onLyricsStatusChanged and outside code through
 * registered listeners. setPosition is then fed the playback position; only when that position
 * leaves the cached window around the current line does it look up a new line index and hand the
 * move to the subclass's moveLyrics. State is saved and restored through AbsLyricViewState, and
 * the subclass hook restoreState rebuilds its display.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.motorola.cmp.common.Language;
import com.motorola.cmp.common.LanguageServer;
import com.motorola.cmp.common.LyricsServer;
import com.motorola.cmp.common.SongLyrics;
import com.pelvazo.common.concurrent.UserTask;
import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.Song;

import java.util.ArrayList;

public abstract class AbsLyricView extends FrameLayout {
    /**
     * Outside listeners are called in registration order, after onLyricsStatusChanged. A listener
     * added twice is called twice, and each remove drops one copy.
     */
    private final ArrayList<LyricStatusListener> mStatusListeners = new ArrayList<LyricStatusListener>();
    private SongLyrics mLyrics;
    private long mPos;
    /**
     * mPrevPos and mNextPos bound the position window of the current line; setPosition skips the
     * index lookup while the shifted position stays inside it.
     */
    private long mNextPos;
    private long mPrevPos;
    /**
     * -1 means no line is selected yet; setSong resets the index to this value.
     */
    private int  mCurLineIndex = -1;
    /**
     * Set when unchanged lyrics are reapplied, so the next setPosition recomputes the line even
     * inside the window.
     */
    private boolean mOrientationChange = false;
    protected boolean mLyricValid = false;
    /**
     * Offset added to the playback position before every window test and lookup; each non-null
     * setSong resets it to 0.
     */
    private long mSwitchedPosDelta;

    private FetchLyricsTask mFetchLyricsThread;

    private boolean mSupportsTiming = true;

    private boolean mCacheOnly = false;

    public AbsLyricView(Context context) {
        this(context, null);
    }

    public AbsLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSong(Song s) {
        this.setSong(s, LanguageServer.getDefaultLanguage(getContext()));
    }

    public void setSong(Song s, Language l) {
        this.setSong(s, l, false);
    }

    /**
     * With the same song and language and no force, the existing lyrics are reused. If they have
     * lines, they are marked valid, a recompute is forced and the current status is replayed; if
     * they have none, nothing changes. A null song is ignored entirely.
     */
    public void setSong(Song s, Language l, boolean force) {
        if (s != null) {
            mSwitchedPosDelta = 0;
            if(mLyrics == null || !s.equals(mLyrics.getSong()) || !mLyrics.getLanguage().equals(l.languageCode) || force) {
                if(mLyrics != null) {
                    // Detaches the old lyrics, so late status changes from their fetch no longer
                    // reach this view.
                    mLyrics.setOnStatusChangeListener(null);
                }
                clearLyrics();
                mLyrics = new SongLyrics(s, l.languageCode);

                mLyrics.setOnStatusChangeListener(mLyricsStatusChanged);
                mLyrics.setLanguage(l.languageCode);
                mLyrics.clearLyrics();
                mLyrics.clearForceResync();
                mLyrics.setSong(s);
                mCurLineIndex = -1;
                mPrevPos = 0;
                mNextPos = 0;

                // When the view is disabled, the lyrics object is prepared but no fetch starts.
                if(isEnabled()) {
                    fetchLyrics(mLyrics);
                }
            } else if (mLyrics != null && mLyrics.getAllLyrics().size() > 0) {
                mLyricValid = true;
                mOrientationChange = true;
                onLyricsStatusChanged(mLyrics, mLyrics.getStatus());
            }
        }
    }

    private void fetchLyrics(SongLyrics lyrics) {
        // Stays invalid until a status callback reports 0 or 7 through onLyricsStatusChanged.
        mLyricValid = false;
        // Only one fetch runs at a time; the previous task is cancelled before the new one starts.
        if(mFetchLyricsThread != null) {
            mFetchLyricsThread.cancel(true);
        }
        mFetchLyricsThread = new FetchLyricsTask();
        mFetchLyricsThread.execute(lyrics);
    }

    public void setSwitchedPosDelta(long switchedPosDelta) {
        this.mSwitchedPosDelta = switchedPosDelta;
    }

    public long getSwitchedPosDelta() {
        return mSwitchedPosDelta;
    }

    public void setPosition(long position) {
        mPos = position;

        if(mLyrics != null && mLyricValid) {
            // Example with lines at 0, 5000 and 9000 ms and a delta of 0: after a lookup lands on
            // index 1, the window is 5000 to 9000, so positions in that range skip the lookup and
            // 9001 triggers one. Right after setSong both bounds are 0, so position 0 triggers
            // nothing and any later positive position triggers a lookup.
            if(mOrientationChange || (mLyrics.getAllLyrics().size() != 0 && (mPos + mSwitchedPosDelta > mNextPos || mPos + mSwitchedPosDelta < mPrevPos))) {
                mOrientationChange = false;
                // The lookup adds the delta, as does the window test above.
                int new_index = mLyrics.getLyricIndex(mPos + mSwitchedPosDelta);
                // moveLyrics receives the old index, which may be -1, and runs only when the line
                // actually changes.
                if(mCurLineIndex != new_index) {
                    moveLyrics(mCurLineIndex, new_index);

                }
                mCurLineIndex = new_index;
                // Index 0 or -1 leaves the lower bound at 0, so below the first line no backward
                // move can trigger a lookup.
                if(mCurLineIndex > 0) {
                    mPrevPos = mLyrics.getAllLyrics().get(mCurLineIndex).getPosition();
                } else {
                    mPrevPos = 0;
                }
                if(mCurLineIndex + 1 < mLyrics.getAllLyrics().size()) {
                    mNextPos = mLyrics.getAllLyrics().get(mCurLineIndex + 1).getPosition();
                } else {
                    // On the last line only a backward move can trigger a lookup.
                    mNextPos = Long.MAX_VALUE;
                }
            }
        }
    }

    protected final long getPos() {
        return mPos;
    }

    public SongLyrics getLyrics() {
        return mLyrics;
    }

    public int getCurrentLyricIndex() {
        return mCurLineIndex;
    }

    public boolean hasLyrics() {
        return mLyrics == null ? false : mLyrics.getLyricLineCount() > 0;
    }

    public boolean hasTiming() {
        // Both the loaded lyrics and this view's flag must allow timing.
        return mLyrics == null ? false : mLyrics.hasTiming() && mSupportsTiming;
    }

    protected abstract void moveLyrics(int curLine, int nextLine);

    protected abstract void clearLyrics();

    public void setSupportsTiming(boolean timing) {
        mSupportsTiming = timing;
    }

    public boolean getSupportsTiming() {
        return mSupportsTiming;
    }

    private final SongLyrics.OnStatusChangeListener mLyricsStatusChanged = new SongLyrics.OnStatusChangeListener() {

        @Override
        public void onStatusChange(int status) {
            // The view's own hook runs before outside listeners, so listeners already see the
            // updated mLyricValid.
            onLyricsStatusChanged(mLyrics, status);
            for(LyricStatusListener l : mStatusListeners) {
                l.lyricStatusChanged(status);
            }
        }
    };

    protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
        // Validity is read from mLyrics itself, not from the arguments; only status 0 or 7 makes
        // the lines usable by setPosition.
        mLyricValid = mLyrics.getStatus() == 0 || mLyrics.getStatus() == 7;
    }

    public void setCacheOnly(boolean cacheOnly) {
        mCacheOnly = cacheOnly;
    }
    public boolean isCacheOnly() {
        return mCacheOnly;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Foreign state types go to FrameLayout unchanged and skip all lyric restoring.
        if (!(state instanceof AbsLyricView.AbsLyricViewState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        AbsLyricViewState alvState = (AbsLyricView.AbsLyricViewState) state;
        // The wrapped FrameLayout state goes back to super before the lyric fields are restored.
        super.onRestoreInstanceState(alvState.viewState);
        mLyrics = alvState.lyrics;
        mCacheOnly = alvState.cacheOnly;
        mSupportsTiming = alvState.supportsTiming;
        mCurLineIndex = alvState.lineIndex;

        mPos = alvState.pos;
        mNextPos = alvState.posNext;
        mPrevPos = alvState.posPrev;

        mLyricValid = alvState.lyricValid;

        if(mLyrics != null) {
            // Attaches the status listener to the restored lyrics.
            mLyrics.setOnStatusChangeListener(mLyricsStatusChanged);
        }

        // The cast selects the abstract subclass hook rather than the public
        // restoreState(Parcelable) overload, which leads back into this method.
        boolean moveLyrics = restoreState((AbsLyricViewState) state);
        if(moveLyrics) {
            if(mLyrics != null && mPos >= 0 && mLyrics.getLyricLineCount() > 0) {
                moveLyrics(0, mLyrics.getLyricIndex(mPos));
            }
        }
    }

    protected abstract boolean restoreState(AbsLyricViewState state);

    @Override
    protected Parcelable onSaveInstanceState() {
        if(mLyrics != null) {
            // The listener stays attached, as the view may resume without the state being
            // re-applied. A fetch whose status is 1 is cancelled and dropped.
            if(mLyrics.getStatus() == 1 && mFetchLyricsThread != null) {
                mFetchLyricsThread.cancel(true);
                mFetchLyricsThread = null;
            }

        }
        AbsLyricViewState alvState = new AbsLyricViewState();

        // Wraps FrameLayout's own state so that onRestoreInstanceState can hand it back to super.
        alvState.viewState = super.onSaveInstanceState();
        alvState.lyrics = mLyrics;

        alvState.pos = mPos;
        alvState.posNext = mNextPos;
        alvState.posPrev = mPrevPos;
        alvState.lineIndex = this.mCurLineIndex;
        alvState.cacheOnly = mCacheOnly;

        alvState.supportsTiming = mSupportsTiming;

        alvState.lyricValid = mLyricValid;
        return alvState;
    }

    private class FetchLyricsTask extends UserTask<SongLyrics, Integer, Void> {

        @SuppressWarnings("unused") //$NON-NLS-1$
        @Override
        protected Void doInBackground(SongLyrics... params) throws Exception {
            try {
                // The server call gets a clone of the song. Any exception is only logged at debug
                // level, so the task always finishes with a null result.
                SongLyrics lyrics = params[0];
                Song s = null;
                if(lyrics != null && lyrics.getSong() != null ) {
                    s = (Song) lyrics.getSong().clone();
                }
                LyricsServer lyric_serv = new LyricsServer();
                // mCacheOnly is read when the task runs, not when it was started.
                lyric_serv.GetLyricsFromServer(getContext(), lyrics,s, mCacheOnly);
            }
            catch(Exception ex) {
                Log.d("Pelvazo", "Exception:" + ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return null;
        }
    }

    public interface LyricStatusListener {
        void lyricStatusChanged(int status);
    }

    public void registerLyricStatusListener(LyricStatusListener listener) {
        mStatusListeners.add(listener);
    }

    public void unregisterLyricStatusListener(LyricStatusListener listener) {
        mStatusListeners.remove(listener);
    }

    /**
     * Public wrappers let a host save and reapply this view's state outside the normal view
     * hierarchy calls.
     */
    public Parcelable getState() {
        return onSaveInstanceState();
    }

    public void restoreState(Parcelable state) {
        onRestoreInstanceState(state);
    }

    protected static class AbsLyricViewState implements Parcelable {
        Parcelable viewState;
        public SongLyrics lyrics;
        private long pos;
        private long posNext;
        private long posPrev;
        private int lineIndex = -1;
        private boolean supportsTiming = true;
        private boolean cacheOnly = false;

        private boolean lyricValid = false;

        public AbsLyricViewState(Parcel in) {
            // Fields must be read in the exact order writeToParcel writes them. The long and
            // boolean arrays must also have length three to match what was written.
            viewState = in.readParcelable(Parcelable.class.getClassLoader());
            lyrics = in.readParcelable(SongLyrics.class.getClassLoader());

            long[] vals = new long[3];
            in.readLongArray(vals);
            pos = vals[0];
            posNext = vals[1];
            posPrev = vals[2];

            lineIndex = in.readInt();

            boolean[] valsB = new boolean[3];
            in.readBooleanArray(valsB);
            supportsTiming = valsB[0];
            cacheOnly = valsB[1];
            lyricValid = valsB[2];
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(viewState, flags);
            dest.writeParcelable(lyrics, flags);

            // Three longs and three booleans are packed as arrays, so adding a field means
            // changing the array sizes both here and in the Parcel constructor.
            dest.writeLongArray(new long[] {pos, posNext, posPrev});
            dest.writeInt(lineIndex);

            dest.writeBooleanArray(new boolean[] {supportsTiming, cacheOnly, lyricValid});

        }

        public AbsLyricViewState() {
        }

        /**
         * Parcelable requires this creator so the state can be rebuilt from a parcel.
         */
        public static final Parcelable.Creator<AbsLyricViewState> CREATOR = new Parcelable.Creator<AbsLyricViewState>() {
                public AbsLyricViewState createFromParcel(Parcel in) {
                    return new AbsLyricViewState(in);
                }

                public AbsLyricViewState[] newArray(int size) {
                    return new AbsLyricViewState[size];
                }
            };

        public int getLineIndex() {
            return lineIndex;
        }
    }
}
