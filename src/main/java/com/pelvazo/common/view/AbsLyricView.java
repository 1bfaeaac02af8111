package com.pelvazo.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.pelvazo.common.Log;
import com.pelvazo.common.model.Language;
import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.SongLyrics;
import com.pelvazo.common.server.LyricXMLParser;
import com.pelvazo.common.server.LyricsDownloader;
import com.pelvazo.common.server.LyricsDownloaderThread;
import com.pelvazo.common.server.LyricsRequest;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbsLyricView extends FrameLayout implements ILyricsView {
	private static final int MESSAGE_HIDE_WHOLE_VIEW = 1;

	private static final int DELAY_AUTO_HIDE_VIEW = 2000;

	public interface LyricStatusListener {
		public void lyricStatusChanged(int lyricStatus);
	}

	/**
	 * Interface for getting at other objects not part of this library.
	 * 
	 */
	public interface ParamsProvider {
		/** Allows filling in further parameters of a lyrics request. */
		public void populateLyricsRequest(LyricsRequest req);

		/** Provide the current default language to use with no language selected. */
		public Language getDefaultLanguage();
	}

	private final ArrayList<LyricStatusListener> mStatusListeners = new ArrayList<LyricStatusListener>();

	private ParamsProvider mParamsProvider;

	private LyricsDownloaderThread mLyricsServerThread;

	private SongLyrics mLyrics;

	/** Index into the list of lyrics for currently showing line. */
	private int mCurLineIndex = -1;

	private long mNextPos, mPos, mPrevPos;

	private boolean mSupportsTiming = true;
	private boolean mCacheOnly = false;
	private boolean mOrientationChange = false;
	private boolean mFilterProfanity = false;

	private String mNoLyricsFoundError = "";
	private boolean mLyricValid = false;

	private LyricsDownloader.Listener mLyricListener = new LyricsDownloader.Listener() {
		/**
		 * Sets the lyric object once a new one is downloaded.
		 */
		public void onLyric(int err, LyricXMLParser.Lyric lyric) {
			if (mLyrics != null) {
				if (err == 0 && lyric != null) {
					// Reset first so a blocked or not-yet message from an earlier result does not
					// outlive a successful download.
					setMessageNoLyrics();
					mLyrics.setGroupId(lyric.mGroupId);
					mLyrics.setVersion(lyric.mVersion);

					clearLyrics();

					// A nonzero block code wins over any lines the result carries; an empty or
					// null line list gives status 6.
					if (lyric.mBlockCode != 0) {
						mLyrics.clearLyrics();
						mLyrics.setStatus(8);
						setMessageBlockedLyrics();
					} else if (lyric.mLines != null && lyric.mLines.size() > 0) {
						mLyrics.setAllLyrics(lyric.mLines.toArray(new LyricLine[lyric.mLines
								.size()]));
					} else {
						mLyrics.clearLyrics();
						mLyrics.setStatus(6);
						setMessageNoLyricsYet();
					}
				} else {
					// if we already have lyrics in status 0 or 7, the server
					// error shouldn't affect the current status
					if ((mLyrics.getStatus() != 0 && mLyrics.getStatus() != 7)
							|| mLyrics.getLyricLineCount() == 0) {
						clearLyrics();
						mLyrics.clearLyrics();
						// Error codes 1, 2 and 3 map to statuses 5, 3 and 2; any other code gives
						// status 4.
						switch (err) {
						case 1:
							mLyrics.setStatus(5);
							break;
						case 2:
							mLyrics.setStatus(3);
							break;
						case 3:
							mLyrics.setStatus(2);
							break;
						default:
							mLyrics.setStatus(4);
							break;
						}
					}
				}
			}
		}
	};

	public AbsLyricView(Context context, ParamsProvider params) {
		this(context, params, null);
	}

	public AbsLyricView(Context context, ParamsProvider params, AttributeSet attrs) {
		super(context, attrs);
		mParamsProvider = params;
	}

	@Override
	public void setSong(Song s) {
		setSong(s, mParamsProvider.getDefaultLanguage());
	}

	@Override
	public void setSong(Song s, Language l) {
		setSong(s, l, false);
	}

	@Override
	public void setSong(Song s, Language lang, final boolean forceSync) {
		if (s != null) {
			// Only a different song, a different language or forceSync replaces the lyrics. lang
			// is dereferenced here, so it must be non-null whenever s is.
			if ((mLyrics == null || !s.equals(mLyrics.getSong()) || !mLyrics.getLanguage().equals(
					lang.languageCode))
					|| forceSync) {
				if (mLyrics != null) {
					// Detached so status changes of the discarded SongLyrics no longer reach this
					// view or its listeners.
					mLyrics.setOnStatusChangeListener(null);
				}
				clearLyrics();
				mLyrics = new SongLyrics(s, lang.languageCode);
				mLyrics.setOnStatusChangeListener(mLyricsStatusChanged);
				mLyrics.setLanguage(lang.languageCode);

				// erase lyrics from previous song
				mLyrics.clearLyrics();
				mLyrics.clearForceResync();

				mLyrics.setSong(s);
				// Index -1 with both bounds at 0 makes the first positive position fail the range
				// check, so the first line is looked up at once.
				mCurLineIndex = -1;
				mPrevPos = 0;
				mNextPos = 0;
				if (isEnabled()) {
					fetchLyrics();
					setVisibility(VISIBLE);
				} else {
					// mLyricListener writes into whatever mLyrics is current, so a pending request
					// for the previous song is interrupted rather than left to deliver into the
					// new one.
					if (mLyricsServerThread != null) {
						mLyricsServerThread.interrupt();
						mLyricsServerThread = null;
					}
				}
				onSongChanged();
			} else {
				Log.v("PelvaZo", "LyricView: Ignoring duplicate setSong()");
				// A repeated setSong with lyrics already loaded revalidates them and forces a line
				// lookup on the next setPosition.
				if (mLyrics != null && mLyrics.getAllLyrics().size() > 0) {
					mLyricValid = true;
					mOrientationChange = true;
				}
			}
		}
	}

	protected void onSongChanged() {
		// do nothing
	}

	/**
	 * for no lyrics at all, maybe a special reason i.e. blocked.
	 */
	public void setMessageNoLyrics() {
		setNoLyricsFoundErrorMessage("No Lyrics Found");
	}

	public void setMessageBlockedLyrics() {
		setNoLyricsFoundErrorMessage("Lyrics Blocked by Publisher");
	}

	public void setMessageNoLyricsYet() {
		setNoLyricsFoundErrorMessage("No Lyrics Yet");
	}

	private void fetchLyrics() {
		mLyricValid = false;
		// Status 1 also clears mLyricValid through the status listener and is one of the statuses
		// that keeps the view from auto-hiding.
		mLyrics.setStatus(1);
		if (mLyricsServerThread != null) { // only 1 request at a time..
			mLyricsServerThread.interrupt();
		}
		LyricsRequest request = new LyricsRequest();
		request.mSong = mLyrics.getSong();
		request.mLanguageCode = mLyrics.getLanguage();
		request.mUseCacheOnly = mCacheOnly;
		request.mFilterProfanity = mFilterProfanity;

		// Called after the view's own fields are set, so the provider can add to or override them.
		mParamsProvider.populateLyricsRequest(request);

		mLyricsServerThread = LyricsDownloaderThread.create(getContext().getApplicationContext(),
				handler, mLyricListener, request);
		mLyricsServerThread.start();
	}

	@Override
	public void setPosition(long position) {
		mPos = position;

		if (mLyrics != null && mLyricValid) {
			// Only look the line up again when the position leaves the
			// range of the current line.
			if (mOrientationChange
					|| (mLyrics.getAllLyrics().size() > 0 && (mPos > mNextPos || mPos < mPrevPos))) {
				mOrientationChange = false;
				
				int new_index = mLyrics.getLyricIndex(mPos);
				if (mCurLineIndex != new_index) {
					moveLyrics(mCurLineIndex, new_index);
				}
				mCurLineIndex = new_index;
				if (mCurLineIndex > 0) {
					mPrevPos = mLyrics.getAllLyrics().get(mCurLineIndex).getPosition();
				} else {
					mPrevPos = 0;
				}
				if ((mCurLineIndex + 1) < mLyrics.getAllLyrics().size()) {
					mNextPos = mLyrics.getAllLyrics().get(mCurLineIndex + 1).getPosition();
				} else {
					// The last line has no successor, so Long.MAX_VALUE keeps mPos > mNextPos from
					// ever being true there.
					mNextPos = 0x7FFFFFFFFFFFFFFFL;
				}
			}
		}
	}

	/**
	 * Called to notify the derived class that the displayed lyrics should move
	 * from line start to line end.
	 */
	protected abstract void moveLyrics(int start, int end);

	protected abstract void clearLyrics();

	/**
	 * Exposes the last position given to setPosition, even one that caused no line change.
	 */
	protected final long getPos() {
		return mPos;
	}

	@Override
	public SongLyrics getLyrics() {
		return mLyrics;
	}

	/**
	 * Get the lyric group number for the displayed lyrics, or -1 if none
	 * 
	 * @return group id, or -1 if no lyrics displayed
	 */
	@Override
	public int getLyricsGroupId() {
		return mLyrics != null ? mLyrics.getGroupId() : -1;
	}

	public int getCurrentLyricIndex() {
		return mCurLineIndex;
	}

	@Override
	public boolean hasLyrics() {
		return mLyrics == null ? false : mLyrics.getLyricLineCount() > 0;
	}

	@Override
	public boolean hasTiming() {
		return mLyrics == null ? false : mLyrics.hasTiming() && mSupportsTiming;
	}

	@Override
	public void setSupportsTiming(boolean timing) {
		this.mSupportsTiming = timing;
	}

	public boolean getSupportsTiming() {
		return mSupportsTiming;
	}

	@Override
	public void setCacheOnly(boolean enabled) {
		this.mCacheOnly = enabled;
	}

	public boolean isCacheOnly() {
		return mCacheOnly;
	}

	/**
	 * Return true if auto-hide of view is supported in current implementation.
	 */
	protected boolean isAutoHideSupported() {
		return false;
	}

	/**
	 * Called to restore any visual state for current lyrics after being applied or
	 * restored. Doesn't affect the underlying lyric object.
	 */
	@Override
	public void restoreViewState() {
	}

	protected abstract boolean restoreState(AbsLyricViewState alvState);

	protected static class AbsLyricViewState implements Parcelable {
		Parcelable viewState;
		public SongLyrics lyrics;
		private long pos, posNext, posPrev;
		private int lineIndex = -1;
		private boolean supportsTiming = true;
		private boolean cacheOnly = false;

		public static final Parcelable.Creator<AbsLyricViewState> CREATOR = new Parcelable.Creator<AbsLyricViewState>() {
			public AbsLyricViewState createFromParcel(Parcel in) {
				return new AbsLyricViewState(in);
			}

			public AbsLyricViewState[] newArray(int size) {
				return new AbsLyricViewState[size];
			}
		};

		public AbsLyricViewState() {
			// empty
		}

		public AbsLyricViewState(Parcel in) {
			viewState = in.readParcelable(Parcelable.class.getClassLoader());
			lyrics = in.readParcelable(SongLyrics.class.getClassLoader());
			// The array sizes must match the writes in writeToParcel: three longs and two
			// booleans.
			long[] vals = new long[3];
			in.readLongArray(vals);
			pos = vals[0];
			posNext = vals[1];
			posPrev = vals[2];
			lineIndex = in.readInt();
			boolean[] valsB = new boolean[2];
			in.readBooleanArray(valsB);
			supportsTiming = valsB[0];
			cacheOnly = valsB[1];
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Must write in exactly the order the Parcel constructor reads: view state, lyrics, the
		 * three positions, line index, then the two flags.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeParcelable(viewState, flags);
			out.writeParcelable(lyrics, flags);
			out.writeLongArray(new long[] { pos, posNext, posPrev });
			out.writeInt(lineIndex);
			out.writeBooleanArray(new boolean[] { supportsTiming, cacheOnly });
		}

		public int getLineIndex() {
			return lineIndex;
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof AbsLyricViewState)) {
			Log.e("PelvaZo", "AbsLyricView:onRestoreInstanceState: " + state);
			super.onRestoreInstanceState(state);
			return;
		}
		AbsLyricViewState alvState = (AbsLyricViewState) state;

		// The parent gets only its own nested state, never the wrapper.
		super.onRestoreInstanceState(alvState.viewState);

		// set member values
		mLyrics = alvState.lyrics;
		mCacheOnly = alvState.cacheOnly;
		mSupportsTiming = alvState.supportsTiming;
		mCurLineIndex = alvState.lineIndex;
		mPos = alvState.pos;
		mNextPos = alvState.posNext;
		mPrevPos = alvState.posPrev;
		if (mLyrics != null) {
			// Attaches the status listener to the restored lyrics. mLyricValid is not part
			// of the saved state and is not restored here.
			mLyrics.setOnStatusChangeListener(mLyricsStatusChanged);
		}
		boolean shouldMoveLyrics = restoreState((AbsLyricViewState) state);

		if (shouldMoveLyrics) {
			// move the display to the line for the restored position
			if (mLyrics != null && mPos >= 0 && mLyrics.getLyricLineCount() > 0) {
				moveLyrics(0, mLyrics.getLyricIndex(mPos));
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// the status listener stays attached, as the view may resume without the state
		// being re-applied.
		if (mLyrics != null) {
			mLyrics.setOnStatusChangeListener(mLyricsStatusChanged);
		}

		final AbsLyricViewState alvState = new AbsLyricViewState();
		alvState.viewState = super.onSaveInstanceState();
		alvState.lyrics = mLyrics;
		alvState.pos = mPos;
		alvState.posNext = mNextPos;
		alvState.posPrev = mPrevPos;
		alvState.lineIndex = mCurLineIndex;
		alvState.cacheOnly = mCacheOnly;
		alvState.supportsTiming = mSupportsTiming;
		return alvState;
	}

	public void registerLyricStatusListener(LyricStatusListener listener) {
		mStatusListeners.add(listener);
	}

	public void unregisterLyricStatusListener(LyricStatusListener listener) {
		mStatusListeners.remove(listener);
	}

	protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
		// see setPosition, we only move if we aren't loading lyrics.
		mLyricValid = mLyrics.getStatus() == 0
				|| mLyrics.getStatus() == 7;
		autoHideView();
	}

	private final SongLyrics.OnStatusChangeListener mLyricsStatusChanged = new SongLyrics.OnStatusChangeListener() {

		public void onStatusChange(int status) {
			onLyricsStatusChanged(mLyrics, status);

			// The list is iterated directly, so a listener must not register or unregister from
			// inside lyricStatusChanged.
			Iterator<LyricStatusListener> itr = mStatusListeners.iterator();
			while (itr.hasNext()) {
				LyricStatusListener listener = itr.next();
				listener.lyricStatusChanged(status);
			}
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MESSAGE_HIDE_WHOLE_VIEW) {
				hideViewAnimated();
			}
		}
	};

	protected void hideViewAnimated() {
		final Animation anim = getHideAnimation();

		if (anim != null) {
			startAnimation(anim);
		}
		// The view becomes GONE immediately; any hide animation plays on top of that change.
		setVisibility(GONE);
	}

	protected Animation getHideAnimation() {
		return null;
	}

	public void resetAutoHideViewTimer() {
		handler.removeMessages(MESSAGE_HIDE_WHOLE_VIEW);
	}

	@Override
	public void autoHideView() {
		// Removing any pending hide first means at most one is queued, and a status change
		// restarts the 2000 ms delay.
		resetAutoHideViewTimer();
		if (isAutoHideSupported() && isAutoHideNeeded() ) {
			handler.sendEmptyMessageDelayed(MESSAGE_HIDE_WHOLE_VIEW, DELAY_AUTO_HIDE_VIEW);
		}
	}

	/**
	 * By default a visible view is hidden unless its lyrics are in status 0, 1
	 * or 7.
	 */
	protected boolean isAutoHideNeeded() {
		if (getVisibility() != VISIBLE) {
			return false;
		}
		// With no lyrics at all, a visible view is hidden.
		if (mLyrics == null) {
			return true;
		}
		int status = mLyrics.getStatus();
		switch (status) {
		case 0:
		case 1:
		case 7:
			return false;
		default:
			return true;
		}

	}

	/**
	 * for no lyrics at all, maybe a special reason i.e. blocked.
	 */
	public void setNoLyricsFoundErrorMessage(String msg) {
		mNoLyricsFoundError = msg;
	}

	public String getNoLyricsFoundError() {
		return mNoLyricsFoundError;
	}

	public void setProfanityFilterEnabled(boolean filterProfanity) {
		mFilterProfanity = filterProfanity;
	}

	public boolean isProfanityFilterEnabled() {
		return mFilterProfanity;
	}
}
