package com.pelvazo.common.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.pelvazo.common.Log;
import com.pelvazo.common.concurrent.AbsAsyncTask;
import com.pelvazo.common.model.Video;

import java.io.IOException;
import java.util.Vector;

public class VideoPlayer
	implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnErrorListener,
		SurfaceHolder.Callback {
	
	public static final int MODE_NORMAL = 0;
	
	public static final int MODE_FULL_SCREEN = 1;
	
	public static final int INVALID_DURATION = -1;
	
	public static final int INVALID_POSITION = -1;
	
	/**
	 * Interface implemented by video url provider.
	 */
	public static interface VideoUrlProvider {
		
		/**
		 * @return
		 * Returns the video url or empty string in case "this" provider does not
		 * provide the url. <code>null</code> is returned in case of error.
		 * @throws Exception
		 */
		public String getVideoUrl() throws Exception;
	}
	
	
	/**
	 * Convenient implementation of {@link VideoPlayer.VideoUrlProvider}
	 * that makes a callback to {@link Video#getUrl(int)}.
	 */
	public static final class VideoUrlProviderWrapper implements VideoUrlProvider {
		
		private Video mVideo = null;
		
		private int mQuality = 0;
		
		
		/**
		 * Constructor.
		 * 
		 * @param video
		 * The video instance.
		 * @param quality
		 * The desired quality.
		 */
		public VideoUrlProviderWrapper(Video video, int quality) {
			mVideo = video;
			mQuality = quality;
		}
		
		
		/**
		 * <p>
		 * This is equivalent of calling
		 * <code>VideoUrlProviderWrapper(video, 0)</code>.
		 * </p>
		 * 
		 * @param video
		 * The video instance.
		 * @see VideoUrlProviderWrapper#VideoUrlProviderWrapper(Video, int)
		 */
		public VideoUrlProviderWrapper(Video video) {
			this(video, 0);
		}
		
		
		@Override
		public String getVideoUrl() throws Exception {
			// Drops any cached url so each load or reload asks the video again. Null becomes "",
			// so LoadingTask does not report it as a url failure.
			mVideo.invalidateUrl();
			String url = mVideo.getUrl(mQuality);
			return (url != null ? url : "");
		}
		
	}
	
	
	/**
	 * Base class for state data classes.
	 *  
	 * @see State
	 */
	public static class StateData implements Cloneable {
		
		/**
		 * Overridden.
		 */
		@Override
		public String toString() {
			return "";
		}
	}
	
	
	/**
	 * Implementation of {@link StateData} for playing media.
	 */
	public static final class PlayingStateData extends StateData {
		
		public static final int FLAG_NONE = 0;
		public static final int FLAG_BUFFERING = 1;
		
		private int mFlag = FLAG_NONE;
		
		private int mBufferingProgress = 0;
		
		
		public PlayingStateData(int flag) {
			mFlag = flag;
		}
		
		
		/**
		 * @return
		 * Return the play flag.
		 */
		public int getFlag() {
			return mFlag;
		}
		
		
		protected void setFlag(int flag) {
			// Any flag other than FLAG_BUFFERING resets the progress to 0.
			if ((mFlag = flag) != FLAG_BUFFERING) {
				mBufferingProgress = 0;
			}
		}
		
		
		/**
		 * @return
		 * Returns the buffering progress (0...100). This value
		 * is valid only in case of {@link PlayingStateData#getFlag()}
		 * returns {@link PlayingStateData#FLAG_BUFFERING}.
		 */
		public int getBufferingProgress() {
			return mBufferingProgress;
		}
		
		
		protected void setBufferingProgress(int progress) {
			mBufferingProgress = progress;
		}
		
		
		/**
		 * Overridden.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof PlayingStateData) {
				PlayingStateData data = (PlayingStateData)o;
				return ((mFlag == data.mFlag) && (mBufferingProgress == data.mBufferingProgress));
			}
			return false;
		}
		
		
		/**
		 * Overridden.
		 */
		@Override
		public String toString() {
			return String.valueOf(mFlag) + ", " + String.valueOf(mBufferingProgress);
		}
		
	}
	
	
	/**
	 * Implementation of {@link StateData} for stopped state.
	 */
	public static final class StoppedStateData extends StateData {
		
		public static final int FLAG_NONE = 0;
		public static final int FLAG_EOF = 1;
		public static final int FLAG_ERROR_GENERAL = 2;
		public static final int FLAG_ERROR_BUFFER = 3;
		public static final int FLAG_ERROR_GET_URL = 4;
		public static final int FLAG_ERROR_SURFACE = 5;
		
		private int mFlag = FLAG_NONE;
		
		
		public StoppedStateData(int flag) {
			mFlag = flag;
		}
		
		
		/**
		 * @return
		 * Return the stop flag.
		 */
		public int getFlag() {
			return mFlag;
		}
		
		
		protected void setFlag(int flag) {
			mFlag = flag;
		}
		
		
		/**
		 * Overridden.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof StoppedStateData) {
				StoppedStateData data = (StoppedStateData)o;
				return (mFlag == data.mFlag);
			}
			return false;
		}
		
		
		/**
		 * Overridden.
		 */
		@Override
		public String toString() {
			return String.valueOf(mFlag);
		}
		
	}
	
	
	/**
	 * Class that represents the state.
	 */
	public static final class State<T extends StateData> implements Cloneable {
		
		public static final int STOPPED = 0;
		public static final int LOADING = 1;
		public static final int PLAYING = 2;
		public static final int PAUSED = 3;
		
		private int mState = STOPPED;
		
		private T mData = null;
		
		
		public State(int state) {
			mState = state;
		}
		
		
		public State(int state, T data) {
			mState = state;
			mData = data;
		}
		
		
		public int getState() {
			return mState;
		}
		
		
		public T getData() {
			return mData;
		}
		
		
		protected void setState(int state, T data) {
			mState = state;
			mData = data;
		}
		
		
		protected void setState(int state) {
			setState(state, null);
		}
		
		
		/**
		 * Overridden.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o) {
			
			if (o instanceof State) {
				State<T> state = (State<T>)o;
				// If this side has null data, any data with the same state code matches. Because
				// setState compares against the current state, a current PAUSED or LOADING state,
				// which carries null data, suppresses notification for a new state with the same
				// code.
				return ((mState == state.mState) && ((mData == null) || mData.equals(state.mData)));
			}
			
			return false;
		}
		
		
		/**
		 * Overridden.
		 */
		@Override
		public String toString() {
			String stateStr = null;
			switch (mState) {
			case STOPPED: stateStr = "STOPPED";
			break;
			case LOADING: stateStr = "LOADING";
			break;
			case PLAYING: stateStr = "PLAYING";
			break;
			case PAUSED: stateStr = "PAUSED";
			break;
			default: stateStr = "UNKNOWN";
			}
			return (stateStr + " [" + mData + "]");
		}
		
	}
	
	
	/**
	 * Interface implemented by class that listens to changes in the
	 * {@link VideoPlayer} instance.
	 */
	public static interface Listener {
		
		/**
		 * Indicates the player state has changed from oldState to newState.
		 * 
		 * @param player
		 * The {@link VideoPlayer} instance.
		 * @param oldState
		 * The previous state.
		 * @param newState
		 * The new state.
		 */
		public void onVideoPlayerStateChanged(
				VideoPlayer player,
				State<? extends StateData> oldState,
				State<? extends StateData> newState);
	}
	
	
	/**
	 * A handler to the VideoPlayer UI thread.
	 */
	private final Handler mHandler = new Handler();
	
	
	/**
	 * The player surface.
	 */
	private SurfaceView mSurfaceView = null;
	
	
	/**
	 * The player surface holder.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	
	
	/**
	 * Indicates the current state.
	 */
	private State<? extends StateData> mState = new State<StoppedStateData>(
			State.STOPPED, new StoppedStateData(StoppedStateData.FLAG_NONE));
	
	
	/**
	 * The internal player.
	 */
	private MediaPlayer mMediaPlayer = null;
	
	
	/**
	 * The url provider.
	 */
	private VideoUrlProvider mUrlProvider = null;
	
	
	/**
	 * A list of all listeners.
	 */
	private final Vector<Listener> mListeners = new Vector<Listener>();
	
	
	/**
	 * Indicates whether we should stay paused if the player
	 * gets prepared. This flag is set after {@link VideoPlayer#load(VideoUrlProvider, boolean, int)}
	 * or {@link VideoPlayer#reload(boolean, int)} methods are called.
	 */
	private boolean mLoadingPaused = false;
	
	
	/**
	 * Indicates the position in msec. that the player should seek
	 * to once it gets prepared. This flag is set after
	 * {@link VideoPlayer#load(VideoUrlProvider, boolean, int)} or
	 * {@link VideoPlayer#reload(boolean, int)} methods are called.
	 */
	private int mLoadingPosition = 0;
	
	
	/**
	 * Indicates the previous buffering percent.
	 */
	private int mPrevBuffPercent = -1;
	
	
	/**
	 * Indicates the current loading task.
	 */
	private LoadingTask mLoadingTask = null;
	
	
	/**
	 * Contains the last url that is going to be loaded or
	 * the previous url that was loaded.
	 */
	private String mUrl = null;
	
	
	/**
	 * The activity context.
	 */
	private Context mContext = null;
	
	
	/**
	 * The surface monitor used for obtaining surface.
	 */
	private final Object mSurfaceMonitor = new Object();
	
	
	/**
	 * The video display mode.
	 */
	private int mMode = MODE_NORMAL;
	
	
	/**
	 * The buffering data timeout background event.
	 */
	private Runnable mBufferingTimeout = new Runnable() {
		@Override
		public void run() {
			doOnError(StoppedStateData.FLAG_ERROR_BUFFER);
		}
	};
	
	
	/**
	 * Time to wait in msec. until the player starts loading the
	 * video url even if the surface is not ready.
	 */
	private static final long SURFACE_OBTAINING_TIMEOUT = 15*1000; // 15 sec.
	
	
	/**
	 * Buffering timeout event time.
	 */
	private static final long BUFFERRING_TIMEOUT = 15*1000; // 15 sec.
	
	
	/**
	 * The loading task class.
	 */
	private class LoadingTask extends AbsAsyncTask<Void, Void, Void> {
		
		private String mVideoUrl = null;
		
		private final SurfaceHolder mHolder = mSurfaceHolder;
		
		
		@Override
		public Void doInBackground(Void... unused) {
			
			long time = System.currentTimeMillis();
			
			try {
				// On an exception mVideoUrl stays null, and onPostExecute reports
				// FLAG_ERROR_GET_URL.
				mVideoUrl = mUrlProvider.getVideoUrl();
			} catch (Exception e) {
				Log.e("PelvaZo", "VideoPlayer: Failed to obtain load video: " + e);
				return null;
			}
			
			// The validity check and the wait share the monitor that surfaceCreated notifies
			// under. A notify therefore either lands before the check, when the surface is already
			// valid, or wakes this wait.
			synchronized (mSurfaceMonitor) {
				if (!mHolder.getSurface().isValid()) {
					// The timeout counts from task start, so time spent fetching the url is
					// deducted. For example, a 4 s fetch leaves at most 11 s of waiting. A
					// negative delta skips the wait.
					long delta = System.currentTimeMillis() - time;
					if ((delta >= 0) && (delta < SURFACE_OBTAINING_TIMEOUT)) {
						try {
							mSurfaceMonitor.wait(SURFACE_OBTAINING_TIMEOUT - delta);
						} catch (InterruptedException e) {}
					}
				}
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			// doStop cancels the task, so a superseded load never reaches doLoad or changes state.
			if (!isCancelled()) {
				
				// Only the task stored by the latest load can get here uncancelled, because every
				// new load stops and cancels the previous one first.
				if (mLoadingTask != this) {
					throw new AssertionError();
				}
				mLoadingTask = null;
				
				// Checks run in this order: url, then surface, then doLoad. The first failure sets
				// the error flag.
				if (mVideoUrl == null) {
					Log.e("PelvaZo", "VideoPlayer: Failed to obtain video url");
					doOnError(StoppedStateData.FLAG_ERROR_GET_URL);
				} else if (!mSurfaceHolder.getSurface().isValid()) {
					Log.e("PelvaZo", "VideoPlayer: Video surface is not ready");
					doOnError(StoppedStateData.FLAG_ERROR_SURFACE);
				} else if (!doLoad(mVideoUrl)) {
					Log.e("PelvaZo", "VideoPlayer: Failed to load url: " + mVideoUrl);
					doOnError(StoppedStateData.FLAG_ERROR_GET_URL);
				}
			}
			
		}
		
	}
	
	
	/**
	 * Constructs a new instance of {@link VideoPlayer} class.
	 * 
	 * @param context
	 * The activity context.
	 * @param surfaceView
	 * The surface view.
	 * @param mode
	 * The video display mode.
	 */
	public VideoPlayer(Context context, SurfaceView surfaceView, int mode) {
		
		mContext = context;
		mSurfaceView = surfaceView;
		mMode = mode;
		mSurfaceHolder = mSurfaceView.getHolder();
		
		// Push buffers let MediaPlayer render video into this surface on older Android versions.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Keeps the screen on while the surface is shown.
		mSurfaceHolder.setKeepScreenOn(true);
		mSurfaceHolder.addCallback(this);
	}
	
	
	/**
	 * <p>
	 * This is equivalent of calling <code>VideoPlayer(context,
	 * surfaceView, VideoPlayer.MODE_NORMAL)</code>.
	 * </p>
	 * 
	 * @param context
	 * The activity context.
	 * @param surfaceView
	 * The surface view.
	 * @see VideoPlayer(Context, SurfaceView, int)
	 */
	public VideoPlayer(Context context, SurfaceView surfaceView) {
		this(context, surfaceView, MODE_NORMAL);
	}
	
	
	/**
	 * Destroys the video player.
	 */
	public void destroy() {
		
		// Stops and releases the player, and notifies listeners of STOPPED before they are
		// removed.
		stop(true);
		
		mListeners.removeAllElements();
		
		mSurfaceHolder.removeCallback(this);
		mSurfaceView = null;
		mSurfaceHolder = null;
		mContext = null;
	}
	
	
	/**
	 * Loads the given o video url to the player.
	 * 
	 * @param urlProvider
	 * The provider that returns the video's url. In case provider returns
	 * <code>null</code> the player stops with an error. The url provision might take
	 * some time since it is obtained in bg thread and callbacks are made
	 * into calling thread in case of error or success.
	 */
	public final void load(VideoUrlProvider urlProvider) {
		load(urlProvider, false, 0);
	}
	
	
	/**
	 * Loads the given o video url to the player.
	 * 
	 * @param urlProvider
	 * The provider that returns the video's url. In case provider returns
	 * <code>null</code> the player stops with an error. The url provision might take
	 * some time since it is obtained in bg thread and callbacks are made
	 * into calling thread in case of error or success.
	 * @param paused
	 * Indicates whether the source should be paused once it gets prepared.
	 * @param pos
	 * The position in milliseconds that the player should seek into after
	 * it starts playing. Set to <code>0</code> in order not to seek.
	 */
	public final void load(VideoUrlProvider urlProvider, boolean paused, int pos) {
		
		Log.d("PelvaZo", "VideoPlayer:load: " + paused + ", " + pos);
		
		// Cancels any pending load and resets the player. Listeners see STOPPED before LOADING.
		stop();
		
		mUrlProvider = urlProvider;
		mLoadingPaused = paused;
		mLoadingPosition = pos;
		
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
		
		// LOADING carries null data. It is set after the task starts, so the state is LOADING by
		// the time onPostExecute runs.
		setState(new State<StoppedStateData>(State.LOADING));
	}
	
	
	/**
	 * Reloads the previous url.
	 */
	public final void reload() {
		reload(false, 0);
	}
	
	
	/**
	 * Reloads the previous url.
	 * 
	 * @param paused
	 * Indicates whether the source should be paused once it gets prepared.
	 * @param pos
	 * The position in milliseconds that the player should seek into after
	 * it starts playing. Set to <code>0</code> in order not to seek.
	 */
	public final void reload(boolean paused, int pos) {
		// Reloading before any load reports FLAG_ERROR_GENERAL.
		if (mUrlProvider != null) {
			load(mUrlProvider, paused, pos);
		} else {
			Log.e("PelvaZo", "VideoPlayer: Failed to reload video - provider is null");
			doOnError(StoppedStateData.FLAG_ERROR_GENERAL);
		}
	}
	
	
	/**
	 * Starts playing/resumes playing the loaded media. In case the
	 * media is not loaded an error is logged.
	 */
	public final void play() {
		
		Log.d("PelvaZo", "VideoPlayer:play");
		
		// Only STOPPED is rejected, and it only logs with no state change. LOADING, PLAYING and
		// PAUSED all reach doPlay.
		if (mState.getState() == State.STOPPED) {
			Log.e("PelvaZo", "VideoPlayer: Failed to play - invalid state: " + mState.getState());
		} else if (doPlay()) {
			setState(new State<PlayingStateData>(
					State.PLAYING, new PlayingStateData(PlayingStateData.FLAG_NONE)));
		} else {
			Log.e("PelvaZo", "VideoPlayer: Failed to play url: " + mUrl);
			doOnError(StoppedStateData.FLAG_ERROR_GENERAL);
		}
	}
	
	
	/**
	 * Pauses the playing. In case the media is not loaded an
	 * error is logged.
	 */
	public final void pause() {
		
		Log.d("PelvaZo", "VideoPlayer:pause");
		
		// Same rule as play: only STOPPED is rejected.
		if (mState.getState() == State.STOPPED) {
			Log.e("PelvaZo", "VideoPlayer: Failed to pause - invalid state: " + mState.getState());
		} else if (doPause()) {
			cancelBufferingTimeout();
			setState(new State<PlayingStateData>(State.PAUSED));
		} else {
			Log.e("PelvaZo", "VideoPlayer: Failed to pause url: " + mUrl);
			doOnError(StoppedStateData.FLAG_ERROR_GENERAL);
		}
	}
	
	
	/**
	 * Stops the player without releasing the media player
	 * resources.
	 */
	public final void stop() {
		Log.d("PelvaZo", "VideoPlayer:stop");
		stop(false);
	}
	
	
	/**
	 * Actually stops the player.
	 */
	protected final void stop(boolean releaseResources) {
		doStop(releaseResources);
		setState(new State<StoppedStateData>(State.STOPPED,
				new StoppedStateData(StoppedStateData.FLAG_NONE)));
	}
	
	
	/**
	 * Seeks to the given position (in msec.) in the media. If the
	 * player is not in playing/paused state an error is logged.
	 * 
	 * @param position
	 * The position in msec. in between 0 to media duration.
	 */
	public final void seek(int position) {
		Log.d("PelvaZo", "VideoPlayer:seek: " + position);
		// Seeking is allowed only while PLAYING or PAUSED. A failed seek releases the player
		// through doOnError.
		if ((mState.getState() != State.PLAYING) && (mState.getState() != State.PAUSED)) {
			Log.e("PelvaZo", "VideoPlayer: Failed to seek - invalid state: " + mState.getState());
		} else if (!doSeek(position)) {
			Log.e("PelvaZo", "VideoPlayer: Failed to seek url: " + mUrl + ", pos: " + position);
			doOnError(StoppedStateData.FLAG_ERROR_GENERAL);
		}
	}
	
	
	/**
	 * @return
	 * Returns the media's duration in msec. In case of error or
	 * invalid state {@link VideoPlayer#INVALID_DURATION} is returned.
	 */
	public final int getDuration() {
	
		// Returns -1 unless PLAYING or PAUSED, and also when the player is absent or throws.
		if ((mState.getState() != State.PLAYING) && (mState.getState() != State.PAUSED)) {
			return INVALID_DURATION;
		}
		
		if (mMediaPlayer != null) {
		
			try {
				return mMediaPlayer.getDuration();
			} catch (Exception e) {
				return INVALID_DURATION;
			}
		}
		
		return INVALID_DURATION;
	}
	
	
	/**
	 * @return
	 * Returns the media's position in msec. In case of error or
	 * invalid state {@link VideoPlayer#INVALID_POSITION} is
	 * returned.
	 */
	public final int getPosition() {
		
		// Same rule as getDuration.
		if ((mState.getState() != State.PLAYING) && (mState.getState() != State.PAUSED)) {
			return INVALID_POSITION;
		}	
		
		if (mMediaPlayer != null) {
			try {
				return mMediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				return INVALID_POSITION;
			}
		}
		
		return INVALID_POSITION;
	}
	
	
	/**
	 * Loads the url and prepares the player. Upon
	 * completion {@link MediaPlayer.OnPreparedListener#onPrepared(MediaPlayer)}
	 * is called.
	 * 
	 * @param url
	 * The url of the media to load.
	 * @return
	 * Returns <code>true</code> on success, <code>false</code>
	 * on failure.
	 */
	protected boolean doLoad(String url) {
		
		Log.d("PelvaZo", "VideoPlayer: loading url: " + url);
		
		// Kept for log messages and for the onPrepared report.
		mUrl = url;
		
		createMediaPlayerIfNeeded();
		registerPlayerListeners();
		
		try {
			// reset returns a reused player to the idle state that setDataSource requires.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mUrl);
			
			
			/**
			 * We must set display if the surface is ready,
			 * otherwise we must wait for the surface creation
			 * with {@link VideoPlayer#mSurfaceMonitor} and then
			 * start loading
			 */
			if (mSurfaceHolder.getSurface().isValid()) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			
			mMediaPlayer.prepareAsync();
			return true;
		} catch (IllegalStateException e) {
			Log.e("PelvaZo", "VideoPlayer: Failed to play media player: " + e);
		} catch (IOException e) {
			Log.e("PelvaZo", "VideoPlayer: Failed to play media player: " + e);
		}
		
		return false;
	}
	
	
	/**
	 * Plays the loaded media.
	 * 
	 * @return
	 * Returns <code>true</code> on success, <code>false</code>
	 * on failure.
	 */
	protected boolean doPlay() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.start();
				return true;
			} catch (IllegalStateException e) {
				Log.e("PelvaZo", "VideoPlayer: Failed to play media player: " + e);
			}
		}
		return false;
	}
	
	
	/**
	 * Pauses the playing media.
	 * 
	 * @return
	 * Returns <code>true</code> on success, <code>false</code>
	 * on failure.
	 */
	protected boolean doPause() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.pause();
				return true;
			} catch (IllegalStateException e) {
				Log.e("PelvaZo", "VideoPlayer: Failed to pause media player: " + e);
			}
		}
		return false;
	}
	
	
	protected void doStop(boolean releaseResources) {
		/*
		 * {@link MediaPlayer#stop()} can be called only under the following conditions:
		 * 
		 * Prepared
		 * Started
		 * Stopped
		 * Paused
		 */
		
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}
		
		cancelBufferingTimeout();
		
		if (mMediaPlayer != null) {
			
			// Listeners are cleared first so stop and reset cannot call back into this object
			// while it is stopping.
			unregisterPlayerListeners();
			
			// MediaPlayer.stop is attempted only while playing. reset below covers the other
			// states, and state errors are ignored.
			if (mMediaPlayer.isPlaying()) {
				try {
					mMediaPlayer.stop();
				} catch (IllegalStateException e) {}
			}
			
			try {
				mMediaPlayer.reset();
			} catch (IllegalStateException e) {}
			
			// Without release the same MediaPlayer is reused by the next doLoad. Only destroy and
			// the error paths pass true.
			if (releaseResources) {
				try {
					mMediaPlayer.release();
				} catch (IllegalStateException e) {}
				mMediaPlayer = null;
			}
		}
	}
	
	
	protected boolean doSeek(int pos) {
		
		// Calling {@link MediaPlayer#seekTo(int)} after it is reset
		// throws {@link IllegalStateException}, so for safety reasons
		// we do not allow it even if possible.
		
		if ((mState.getState() != State.PAUSED) && (mState.getState() != State.PLAYING)) {
			Log.e("PelvaZo", "VideoPlayer: Failed to seek media player - invalid state: " + mState.getState());
			return false;
		}
		
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.seekTo(pos);
				return true;
			} catch (IllegalStateException e) {
				Log.e("PelvaZo", "VideoPlayer: Failed to seek media player: " + e);
			}
		}
		
		return false;
	}
	
	
	/**
	 * Every error path releases the player, so the next load creates a fresh one.
	 */
	private final void doOnError(int flag) {
		doStop(true);
		setState(new State<StoppedStateData>(State.STOPPED, new StoppedStateData(flag)));
	}
	
	
	public final Context getContext() {
		return mContext;
	}
	
	
	public final State<? extends StateData> getState() {
		return mState;
	}
	
	
	public final VideoUrlProvider getUrlProvider() {
		return mUrlProvider;
	}
	
	
	/**
	 * A player is created once and reused until it is released.
	 */
	private final void createMediaPlayerIfNeeded() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The screen stays on during playback, independent of the holder flag.
			mMediaPlayer.setScreenOnWhilePlaying(true);
		}
	}
	
	
	private final void registerPlayerListeners() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this);
		}
	}
	
	
	private final void unregisterPlayerListeners() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
		}
	}
	
	
	/**
	 * Listeners hear only actual changes, and they receive both the replaced and the new state.
	 */
	private final void setState(State<? extends StateData> state) {
		
		if (!mState.equals(state)) {
			
			State<? extends StateData> oldState = mState;
			mState = state;
			
			Log.d("PelvaZo", "VideoPlayer:setState: " + oldState + ", " + mState);
			
			notifyListeners(oldState, mState);
		}
	}
	
	
	private final void notifyListeners(
			State<? extends StateData> oldState,
			State<? extends StateData> newState) {
		// Callbacks run synchronously on the thread that caused the change.
		for (int i = 0; i < mListeners.size(); i++) {
			mListeners.elementAt(i).onVideoPlayerStateChanged(this, oldState, newState);
		}
	}
	
	
	public final void addListener(Listener listener) {
		mListeners.add(listener);
	}
	
	
	public final void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	
	/**
	 * Overridden.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) {
		
		// Updates outside PLAYING are ignored, including those that arrive while preparing or
		// paused.
		if (mState.getState() == State.PLAYING) {
			
			restartBufferingTimeout(percent);
			
			PlayingStateData playingStateData = new PlayingStateData(PlayingStateData.FLAG_BUFFERING);
			playingStateData.setBufferingProgress(percent);
			
			setState(new State<PlayingStateData>(State.PLAYING, playingStateData));
			
			// Reaching 100 produces two notifications: BUFFERING with 100, then FLAG_NONE.
			if (percent >= 100) {
				
				playingStateData = new PlayingStateData(PlayingStateData.FLAG_NONE);
				setState(new State<PlayingStateData>(State.PLAYING, playingStateData));
			}
		}
	}
	
	
	@Override
	public void onCompletion(MediaPlayer player) {
		// End of file keeps the player instance for reuse and reports FLAG_EOF.
		doStop(false);
		setState(new State<StoppedStateData>(State.STOPPED,
				new StoppedStateData(StoppedStateData.FLAG_EOF)));
	}
	
	
	@Override
	public void onPrepared(MediaPlayer player) {
		
		Log.d("PelvaZo", "VideoPlayer: media player prepared, paused: " + mLoadingPaused + " URL: " + mUrl);
		
		// Seek if needed.
		if (mLoadingPosition > 0) {
			// The seek is issued before start or pause, so playback resumes at the requested
			// position.
			mMediaPlayer.seekTo(mLoadingPosition);
		}
		
		// Start playing if needed.
		if (!mLoadingPaused) {
			play();
		} else {
			// A paused load ends in PAUSED with null data, with no start call.
			setState(new State<PlayingStateData>(State.PAUSED));
		}
	}
	
	
	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		
		if ((width == 0) || (height == 0)) {
			return;
		}
		
		// In the normal player mode surface width/height are
		// used, however in full screen mode those have no real
		// meaning, thus we have to ask about the width/height
		// of the screen...
					
		if (mContext instanceof Activity) {
			
			// Find out the screen width/height.
			Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
			
			// Fits the video inside the area while keeping its aspect. For example, an 800x480
			// area (1.667) with a 640x360 video (1.778): the video is wider, so the height becomes
			// round(800/1.778) = 450 and the result is 800x450.
			int screenWidth = ((mMode == MODE_FULL_SCREEN) ?
	        		display.getWidth() : mSurfaceView.getWidth());
			int screenHeight = ((mMode == MODE_FULL_SCREEN) ?
	        		display.getHeight() : mSurfaceView.getHeight());
			
	        float screenAspectRatio = (float)screenWidth/screenHeight;		        
	        float videoAspectRatio = (float)width/height;
	        
	        if (videoAspectRatio > screenAspectRatio) {
	        	screenHeight = Math.round((float)screenWidth/videoAspectRatio);
	        } else {
	        	screenWidth = Math.round((float)screenHeight*videoAspectRatio);
	        }
	        
	        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            
            // Set the new size.
            lp.width = screenWidth;
            lp.height = screenHeight;
            mSurfaceView.setLayoutParams(lp);
            mSurfaceView.invalidate();
            
            // The surface buffer takes the video's native size while the layout params scale the
            // view.
            mSurfaceHolder.setFixedSize(width, height);
		}
	}
	
	
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		/*
		 * what:
		 * MEDIA_ERROR_UNKNOWN
		 * MEDIA_ERROR_SERVER_DIED
		 * 
		 * extra:
		 * MEDIA_ERROR_IO
		 * MEDIA_ERROR_MALFORMED
		 * MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
		 * MEDIA_ERROR_TIMED_OUT
		 * MEDIA_ERROR_UNSUPPORTED
		 */
		doOnError(StoppedStateData.FLAG_ERROR_GENERAL);
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}
	
	
	/**
	 * Overridden.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// We do nothing.
	}
	
	
	/**
	 * Overridden.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (mSurfaceMonitor) {
			// Wakes a LoadingTask blocked in the surface wait.
			mSurfaceMonitor.notify();
		}
	}
	
	
	/**
	 * Overridden.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface stops playback with FLAG_NONE and detaches the display from the kept
		// player.
		stop();
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}
	
	
	/**
	 * The timeout restarts only when the percent rises. Repeated 40, 40 updates leave the timer
	 * armed from the first 40, and 15 s without a rise stops with FLAG_ERROR_BUFFER. At 100 no
	 * timer is posted.
	 */
	private void restartBufferingTimeout(int newBuffPercent) {
		
		if (newBuffPercent > mPrevBuffPercent) {
			
			cancelBufferingTimeout();
			
			if ((mPrevBuffPercent = newBuffPercent) < 100) {
				mHandler.postDelayed(mBufferingTimeout, BUFFERRING_TIMEOUT);
			}
		}
	}
	
	
	private void cancelBufferingTimeout() {
		// Resetting to -1 lets the next update, even 0, arm a new timer.
		mPrevBuffPercent = -1;
		mHandler.removeCallbacks(mBufferingTimeout);
	}
	
}
