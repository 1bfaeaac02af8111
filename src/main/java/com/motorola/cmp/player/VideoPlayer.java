/*
 * Full-screen video playback activity. It resolves a stream URL for the current video, on a
 * background thread when the URL must be fetched, and feeds it to one MediaPlayer drawn on a
 * SurfaceView, stepping through an optional playlist. The inner VideoPlayerController collects
 * readiness bits from the URL fetch, the surface callbacks and onPrepared. Once the surface and
 * URL are ready it posts playVideo, which calls prepareAsync, and once all four bits are set it
 * posts startPlaying. A self-rescheduling Handler refreshes progress, time text and lyrics every
 * 200 ms, and a second Handler auto-hides the controls after each interaction.
 */
package com.motorola.cmp.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.LanguageServer;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.common.Playlist;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.db.VideoLibraryDB;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.community.external.BlipActivity;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.store.BuySongActivity;
import com.motorola.cmp.views.HorizontalSlider;
import com.motorola.cmp.views.LyricView;
import com.pelvazo.common.Log;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.Video;

import java.util.HashMap;

/**
 * Registers itself as the MediaPlayer's buffering, completion and prepared listener and as the
 * surface callback, so the controller bits are driven by these callbacks rather than polled.
 */
public class VideoPlayer extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
	
	/**
	 * Milliseconds: controls hide 2000 ms after the latest touch or key press, and 3000 ms after
	 * playback first starts.
	 */
	private static final long CONTROLS_HIDE_DELAY = 2000, CONTROLS_INITIAL_HIDE_DELAY = 3000;
	
	/** Start Message Definitions
	**/
    private static final int MESSAGE_CONNECTION_ERROR = 1;
    /**
     * Messages for the UI handler; each is ignored unless the activity is between onStart and
     * onStop.
     */
    private static final int MESSAGE_HIDE_CONTROLS = 2;
    protected static final int MESSAGE_SHOW_LOADING = 3;
    protected static final int MESSAGE_HIDE_LOADING = 4;
    protected static final int MESSAGE_NO_RESULTS = 5;
    /** End Message Definitions
    **/
    
    /** Video Brand Type Map
     **/
    private static final HashMap<Integer, Integer> cVideoBrandingType = new HashMap<Integer, Integer>();
    
    static {
    	// Keys are the Video.brandingType values that initUI uses to pick the logo drawable.
    	cVideoBrandingType.put(0, R.drawable.logo_youtube);
    	cVideoBrandingType.put(1, R.drawable.logo_gotv);
    }
    
	/** Start ListView Definitions
    **/
    public static final String KEY_VIDEO="video", KEY_PLAYLIST_ID="pls_id", KEY_PLAYLIST_POSITION="pls_pos", KEY_PLAYLIST_POSITION_SONG_ID="pls_pos_song_id", KEY_VIDEO_ARRAY="video_array";
    /** End ListView Definitions
    **/
    
    /** Start UI Definitions
    **/
    private LinearLayout mLoadingIndicator, mBottomControls;
    private LyricView mLyricView;
    private ImageView mBrandingImg;
    private TextView mTitleText;
    private HorizontalSlider mProgress;
    private TextView mDurationText;
    private TextView mProgressText;
    private ImageView mNextButton;
    private ImageView mPrevButton;
    private ImageView mPauseButton;
    private SurfaceHolder mHolder;
    private SharedPreferences mSharedPreferences;
    /** End UI Definitions
    **/
    
    public static final int REQUEST_CODE_ERROR = 545;
    
    /** Start Service Definitions
    **/
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * True while the 200 ms progress loop should stop; the loop checks it after each tick and
     * stops rescheduling, so no thread is involved.
     */
    private boolean threadSuspended = true;
    /**
     * Set while the user drags the slider, so the progress loop does not overwrite the thumb
     * position mid-drag.
     */
    private boolean mSuspendProgressUpdates = false;
    /**
     * Last position and duration in ms seen by the progress loop; an mPos unchanged between ticks
     * is read as stalled playback.
     */
    private int mPos, mDur;
    /**
     * Wrap-around flag read from preferences in onCreate; prepareVideoUrl uses it to wrap past
     * either end of the playlist instead of finishing.
     */
    private boolean bRepeat = false;
    private final VideoPlayerController mController = new VideoPlayerController();
    /**
     * Service interface, set only while the service is bound between onStart and onStop.
     */
    private IPelvaZoMPD mpInterface;
    /**
     * Set by onPause when it paused a playing video, so onResume knows to reload and continue from
     * the same position.
     */
    private boolean mPlayOnResume = false;
    /** End Service Definitions
    **/
    
    /** Start Activity Definitions
    **/
    private Video mVideo;
    private Playlist mPlaylist;
    /**
     * Index into mPlaylist; prevSong and nextSong may move it past either end, and prepareVideoUrl
     * resolves the wrap.
     */
    private int mPlaylistPosition;
    /**
     * Gates the UI handler, so dialogs and control changes are not applied while the activity is
     * stopped.
     */
    private boolean mIsVisibile = false;
    /** End Activity Definitions
    **/
    
    /** Listener for Progress Bar touch events
     **/
	private final HorizontalSlider.OnProgressTouchEvent progressTouchListener = new HorizontalSlider.OnProgressTouchEvent() {
		@Override
		public void onProgressMouseEvent(View view, MotionEvent event,
				long progress) {
			// Any touch on the slider counts as interaction and restarts the hide timer.
			setControlsVisibility(true);
			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Stops the progress loop's slider updates until the finger lifts or the
					// gesture is cancelled.
					mSuspendProgressUpdates = true;
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP: {
					int seekProgress = (int) progress;
					mSuspendProgressUpdates = false;
					// The slider value is a percent; releasing at 100 or beyond stops the player
					// instead of seeking.
					if (seekProgress >= 100) {
						mMediaPlayer.stop();
					} else {
						// Converts the percent to ms of the duration: 40 on a 250000 ms video
						// seeks to 100000 ms.
						mMediaPlayer.seekTo(Math.round((((float) seekProgress) / 100.0f) * (float) mMediaPlayer.getDuration()));
					}
					// Refreshes mPos so the next tick's stall check compares against the post-seek
					// position.
					mPos = mMediaPlayer.getCurrentPosition();
					mSuspendProgressUpdates = false;
					break;
				}
				case MotionEvent.ACTION_CANCEL:
					mSuspendProgressUpdates = false;
					break;
				}
			} catch (IllegalStateException e) {
				Log.e("PelvaZo", "VideoPlayer-ISE in progressTouchListener");
			}
		}
	};

	/** Handles progress updates
     **/
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Updates only while playing and not dragging; mMediaPlayer is null after onDestroy.
			if (!mSuspendProgressUpdates && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				try {
					// A position unchanged since the previous tick, 200 ms earlier, means playback
					// is stalled, so the loading indicator is shown; it is hidden again once the
					// position moves.
					if (mPos == mMediaPlayer.getCurrentPosition()) {
						mLoadingIndicator.setVisibility(View.VISIBLE);
					} else if (mLoadingIndicator.getVisibility() != View.GONE) { // In case it was accidentally hidden
						mLoadingIndicator.setVisibility(View.GONE);
					}
					mPos = mMediaPlayer.getCurrentPosition();
					mDur = mMediaPlayer.getDuration();
					int percent = 0;
					if (mDur > 0) {
						// Rounded percentage: 30000 of 120000 ms gives 25. A zero duration leaves
						// it at 0.
						percent = (int) Math.round(((double) mPos / (double) mDur) * 100);
					}
					// Keeps the lyrics in step with the playback position in ms.
					mLyricView.setPosition(mPos);
					// Clamps at 100 and shows at most the duration, since the position can read
					// past it.
					mProgress.setProgress((percent > 100) ? 100 : percent);
					mProgressText.setText((mPos > mDur) ? getFormattedTime((long) mDur) : getFormattedTime((long)mPos));
					mDurationText.setText(getFormattedTime((long)mDur));
				} catch (Exception e) {
					Log.e("PelvaZo", "Exception in VideoPlayer loop: ", e);
				}
			}

			// Reschedules itself every 200 ms until stopUpdateThread sets threadSuspended. While
			// the player is not playing, the update block is skipped but the chain continues.
			if (!threadSuspended) {
				progressHandler.sendEmptyMessageDelayed(0, 200);
			}
			super.handleMessage(msg);
		}
	};

	/** UI Thread Handler
     **/
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving while stopped are dropped, not deferred, so a delayed hide or an
			// error dialog after onStop has no effect.
			if (mIsVisibile) {
				if (msg.what == MESSAGE_CONNECTION_ERROR) {
					MessageDialog.showOk(new NetworkErrorDialog(VideoPlayer.this));
				} else if (msg.what == MESSAGE_HIDE_CONTROLS) {
					setControlsVisibility(false);
				} else if (msg.what == MESSAGE_SHOW_LOADING) {
					mLoadingIndicator.setVisibility(View.VISIBLE);
				} else if (msg.what == MESSAGE_HIDE_LOADING) {
					mLoadingIndicator.setVisibility(View.GONE);
				} else if (msg.what == MESSAGE_NO_RESULTS) {
					MessageDialog.showOk(new ErrorDialog(VideoPlayer.this), getString(R.string.no_results));
				}
			}
		}
	};
	
	/**
	 * Bound in onStart and unbound in onStop; each new connection calls videoPlayerTakingOver on
	 * the service.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				mpInterface = IPelvaZoMPD.Stub.asInterface(service);
				mpInterface.videoPlayerTakingOver();
			} catch (RemoteException e) {
				Log.e("PelvaZo", "Caught Exception", e);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mpInterface = null;
		}
	};
    private SurfaceView mPreview;
	/**
	 * The screen size is captured in onCreate and the video size in onPrepared. onPrepared fits
	 * the surface to the screen from these, and surfaceChanged compares against the video size.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	
	ConnectivityManager mConnMgr;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        MemoryLeaksManager.getInstance().monitorObject(this);
        
        setContentView(R.layout.video_player);
        
        // Hardware volume keys adjust the music stream, the same stream the player is set to use
        // below.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The screen size is read once here and later used by onPrepared to fit the video.
        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
        
        mLoadingIndicator = (LinearLayout)findViewById(R.id.loading_video);

		mPreview = (SurfaceView) findViewById(R.id.surface);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Push-buffer type is what older Android releases need for MediaPlayer to draw onto the
		// surface.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.setKeepScreenOn(true);
		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setControlsVisibility(true);
			}
		});

		// Listeners are set before any data source, so onPrepared from the first prepareAsync
		// reaches this activity.
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setScreenOnWhilePlaying(true);
		
     // Set up the progress slider
        mProgress = (HorizontalSlider)findViewById(R.id.music_progress);
        mProgress.setOnProgressTouchEventListener(progressTouchListener);
        mBottomControls = (LinearLayout)findViewById(R.id.ll_controls);

        mDurationText = (TextView)findViewById(R.id.music_text_duration);
        mProgressText = (TextView)findViewById(R.id.music_text_position);

        mLyricView = (LyricView) findViewById(R.id.lyrics_view);
        mBrandingImg = (ImageView)findViewById(R.id.img_branding);
        
        mSharedPreferences = getSharedPreferences("PelvaZoPrefsFile", Activity.MODE_PRIVATE);
        // The lyrics preference defaults to on; setControlsVisibility later shows the lyric view
        // only while it is enabled.
        if (mSharedPreferences.getBoolean("lyrics_enabled", true)) {
        	mLyricView.setEnabled(true);
        } else {
        	mLyricView.setEnabled(false);
        }

        mTitleText = (TextView)findViewById(R.id.text_title);

        (findViewById(R.id.music_skip_backward)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                skipBack();
                setControlsVisibility(true);
            }
        });

        (findViewById(R.id.music_skip_forward)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                skipForward();
                setControlsVisibility(true);
            }
        });

        mPauseButton = ((ImageView)findViewById(R.id.music_pause_play));
        
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                togglePause();
                setControlsVisibility(true);
            }
        });
        
        bRepeat = getSharedPreferences("PelvaZoPrefsFile", Activity.MODE_PRIVATE).getBoolean("repeat", false);

        // Holding the back button rewinds while pressed
        mPrevButton = ((ImageView)findViewById(R.id.music_skip_backward));
        // A long press spawns a thread that seeks back every 500 ms until the button is released:
        // 2000 ms per step for the first six steps, then 10000 ms. From 15000 ms the first step
        // lands at 13000; any step below zero seeks to 0 and ends the loop.
        mPrevButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setControlsVisibility(true);
				Thread rwdThread = new Thread() {
					public void run() {
						int nCount = 0;
						// isPressed is polled from this worker thread, so releasing the button
						// ends the loop within one 500 ms sleep.
						while (mPrevButton.isPressed()) {
							long nCurPos = mMediaPlayer.getCurrentPosition();
							long nCurDur = mMediaPlayer.getDuration();
							int seekto;
							if (nCount <= 5) {
								seekto = (int)nCurPos - 2000;
							} else {
								seekto = (int)nCurPos - 10000;
							}
							if (seekto < 0) {
								mMediaPlayer.seekTo(0);
								break;
							}
							mMediaPlayer.seekTo(seekto);
							nCount++;
							try {
								sleep(500);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				};
				rwdThread.start();
				return true;
			}
        });
        // Holding the forward button fast-forwards while pressed
        mNextButton = ((ImageView)findViewById(R.id.music_skip_forward));
        // Mirrors the rewind thread: it steps forward 2000 ms for six steps, then 10000 ms, every
        // 500 ms. A step past the duration ends the loop without seeking.
        mNextButton.setOnLongClickListener(new View.OnLongClickListener() {
        	@Override
        	public boolean onLongClick(View v) {
        		setControlsVisibility(true);
           		Thread ffwdThread = new Thread() {
           			public void run() {
           				int nCount = 0;
           				while (mNextButton.isPressed()) {
           					long nCurPos = mMediaPlayer.getCurrentPosition();
           					long nCurDur = mMediaPlayer.getDuration();
           					int seekto;
           					if (nCount <= 5) {
           						seekto = (int)nCurPos + 2000;
           					} else {
           						seekto = (int)nCurPos + 10000;
           					}
           					if (seekto > nCurDur)
           						break;
           					mMediaPlayer.seekTo(seekto);
           					nCount++;
           					try {
           						sleep(500);
           					} catch (InterruptedException e) {
           						break;
           					}
           				}
           			}
           		};
           		ffwdThread.start();
				return true;
			}
		});
    	
        
        // Without extras no video is prepared.
        Bundle b = getIntent().getExtras();
        if (b != null) {
        	mVideo = (Video)b.getParcelable(KEY_VIDEO);
        	int pl_id = b.getInt(KEY_PLAYLIST_ID, 0);
        	
        	// An explicit video array takes precedence over a stored playlist id. With neither,
        	// only the KEY_VIDEO video plays and mPlaylist stays null.
        	Parcelable pl[] = b.getParcelableArray(KEY_VIDEO_ARRAY);
            if (pl != null) {
            	Video[] videos = new Video[pl.length];
            	for (int i = 0;i<pl.length;i++) {
            		videos[i] = (Video) pl[i];
            	}
            	mPlaylist = new Playlist(videos);
            	mPlaylistPosition = b.getInt(KEY_PLAYLIST_POSITION, 0);
            } else if (pl_id != 0) {
            	mPlaylist = new Playlist(this, pl_id);
            	mPlaylistPosition = b.getInt(KEY_PLAYLIST_POSITION, 0);
            	// A negative position means the caller passed a song id instead; it is mapped to
            	// its index, and an id not in the playlist falls back to the first entry.
            	if (mPlaylistPosition < 0) {
            		mPlaylistPosition = mPlaylist.getPositionSongId(b.getInt(KEY_PLAYLIST_POSITION_SONG_ID, 0));
            	}
            	if (mPlaylistPosition < 0) {
            		mPlaylistPosition=0;
            		Log.e("PelvaZo","Song ID not found for video playlist");
            	}
            }
        	// Starts URL resolution, which sets VIDEO_HAS_URL; playback then waits for the surface
        	// bits.
        	prepareVideoUrl();

        }

        NotificationUtilities.cancelPlayingNotification(this);
		setControlsVisibility(true);
    }

    
	/** Called when the activity is started
     **/
    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened here and closed in onStop, pairing with the start/stop
        // cycle.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        
		bindService(new Intent(this, PelvaZoMPD.class), mConnection, Context.BIND_AUTO_CREATE);
 
		mIsVisibile = true;
    }

    /** Called when the activity is stopped
     **/
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        
    	unbindService(mConnection);
        
        mIsVisibile = false;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for REQUEST_CODE_ERROR, whatever its resultCode, advances to the next video.
		if (requestCode == REQUEST_CODE_ERROR) {
			nextSong();
		}
	}
	
	// Prepares the URL in the background, in case we need to fetch it
	// Also, makes sure the media player has the correct URL loaded
	public synchronized void prepareVideoUrl() {
		// Runs on the UI thread and touches views; only the URL lookup is moved to a background
		// thread.
		closeOptionsMenu();
		mLoadingIndicator.setVisibility(View.VISIBLE);
		
		if (mPlaylist != null) {
			// Resolves the current entry, wrapping when repeat is on. With 5 entries, position 5
			// becomes 0 and position -1 becomes 4, each followed by a recursive retry. Without
			// repeat, or with an empty playlist, the activity finishes.
			if (mPlaylistPosition >= 0 && mPlaylistPosition < mPlaylist.getCount()) {
				mVideo = mPlaylist.getVideo(mPlaylistPosition);
			} else {
				if (mPlaylistPosition < 0 && bRepeat && mPlaylist.getCount() > 0) {
					mPlaylistPosition = mPlaylist.getCount()-1;
					prepareVideoUrl();
					return;
				} else if (bRepeat && mPlaylist.getCount() > 0) {
					mPlaylistPosition = 0;
					prepareVideoUrl();
					return;
				} else {
					finish();
					return;
				}
			}
		}

		initUI();
			
		mTitleText.setText(mVideo.toString());

		// A null URL means it must still be fetched. invalidateUrl and the fetch run off the UI
		// thread, and a failure posts a connection-error or no-results dialog instead of setting
		// VIDEO_HAS_URL.
		if (getVideoUrl(mVideo) == null) {
			Thread t = new Thread() {
				public void run() {
					try {
						mVideo.invalidateUrl();
						String url = getVideoUrl(mVideo);
						Log.e("PelvaZo", "Video URL: "+url);
						if (url != null) {
							// setTrue may run tryPlay on this worker thread; the controller is
							// synchronized and posts the actual playback work to the UI handler.
							mController.setTrue(VideoPlayerController.VIDEO_HAS_URL);
						}
					} catch (CommunicationException e) {
						Log.e("PelvaZo", "Error fetching youtube URL", e);
						handler.sendEmptyMessage(MESSAGE_CONNECTION_ERROR);
					} catch (Video.UrlUnavailableException e) {
						Log.e("PelvaZo", "Error fetching youtube URL:", e);
						handler.sendEmptyMessage(MESSAGE_NO_RESULTS);
					}
				}
			};
			t.start();
		} else {
			mController.setTrue(VideoPlayerController.VIDEO_HAS_URL);
		}
	}
	
	private void initUI() {
		
		// The logo is chosen by the video's branding type from cVideoBrandingType.
		Drawable lLogo = getResources().getDrawable(cVideoBrandingType.get(mVideo.brandingType));
		if (lLogo != null) 
		{
			mBrandingImg.setImageDrawable(lLogo);
		}
		
		// With both artist and song title present, the branding logo is replaced and the lyric
		// view is shown if the preference allows. Otherwise lyrics are hidden and disabled, which
		// also keeps setControlsVisibility from showing them.
		if (StringUtilsExtended.hasChars(mVideo.artist) && StringUtilsExtended.hasChars(mVideo.song_title)) {
			mBrandingImg.setImageResource(R.drawable.videoplayer_youtube_logo);
			if (mSharedPreferences.getBoolean("lyrics_enabled", true)) {
				mLyricView.setVisibility(View.VISIBLE);
				mLyricView.setEnabled(true);	
			}
		} else {
			mLyricView.setVisibility(View.INVISIBLE);
			mLyricView.setEnabled(false);
		}		
	}
	
	
    public void prevSong() {
    	if (mMediaPlayer.isPlaying()) {
    		try {
    			mMediaPlayer.stop();
    		} catch (IllegalStateException e) {
    			Log.e(getString(R.string.app_name), "Illegal State trying to do mMediaPlayer.stop() inside of VideoPlayer.prevSong()", e);
    		}
    	}
    	// reset returns the player to idle so the next playVideo can set a new data source.
    	mMediaPlayer.reset();
    	// May reach -1; prepareVideoUrl then wraps or finishes.
    	mPlaylistPosition--;
    	// Clearing VIDEO_HAS_URL makes setFalse reset mAlreadyPlayed, so tryPlay calls playVideo
    	// again once the new URL arrives. The surface bits are kept.
    	mController.setFalse(VideoPlayerController.VIDEO_HAS_URL | VideoPlayerController.MEDIA_PLAYER_PREPARED);
    	prepareVideoUrl();
    }

    public void nextSong() {
    	if (mMediaPlayer.isPlaying()) {
    		try {
    			mMediaPlayer.stop();
    		} catch (IllegalStateException e) {
    			Log.e(getString(R.string.app_name), "Illegal State trying to do mMediaPlayer.stop() inside of VideoPlayer.nextSong()", e);
    		}
    	}
    	mMediaPlayer.reset();
    	// Without a playlist there is no next entry, so finishing closes the player after a single
    	// video.
    	if (mPlaylist != null) {
	    	mPlaylistPosition++;
	    	mController.setFalse(VideoPlayerController.VIDEO_HAS_URL | VideoPlayerController.MEDIA_PLAYER_PREPARED);
	    	prepareVideoUrl();
    	} else {
    		finish();
    	}
    }
    
    
	/**
	 * Pause and start keep the progress loop in step with playback; start can throw if the player
	 * is not prepared, which is logged and ignored.
	 */
	public void togglePause() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			stopUpdateThread();
		} else {
			try {
				mMediaPlayer.start();
				startUpdateThread();
			} catch (IllegalStateException e) {
				Log.e("PelvaZo", "VideoPlayer - togglePause: "+e.getMessage(), e);
			}
		}
	}

    public void skipBack() {
		// More than 3000 ms into a prepared video restarts it; otherwise it moves to the previous
		// entry, so at 2500 ms it goes back one video.
		if (mController.isTrue(VideoPlayerController.MEDIA_PLAYER_PREPARED) && (mMediaPlayer.getCurrentPosition() >= 3000)) { 
			mMediaPlayer.seekTo(0);
		} else {
			// Resync false makes playVideo build a fresh lyrics Song for the new entry.
			mController.mResync = false;
			prevSong();
		}
    }

    public void skipForward() {
    	mController.mResync = false;
		nextSong();
    }

    @Override
	protected void onPause() {
		super.onPause();
		stopUpdateThread();
		
		// Clearing the prepared bit stops tryPlay from calling startPlaying before the stream is
		// prepared again.
		mController.setFalse(VideoPlayerController.MEDIA_PLAYER_PREPARED);
		
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mPlayOnResume = true;
				// Lets tryPlay call playVideo again on resume, which reloads the stream.
				mController.mAlreadyPlayed = false;
			}
		} catch (IllegalStateException e) {
			Log.e("PelvaZo", "Caught Exception", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {

			// Reloads from the current position: play stores it in the controller, playVideo
			// copies it to current_position, and onPrepared seeks there.
			if (mPlayOnResume && mMediaPlayer != null) {
				mController.play(mMediaPlayer.getCurrentPosition());
			}
		} catch (IllegalStateException e) {
			Log.e("PelvaZo", "Caught Exception", e);
		} finally {
			// Cleared in finally so a failed resume is not retried on the next one.
			mPlayOnResume = false;
		}
	}
	
    /**
     * Called only through the controller once the surface and URL bits are set; keepOriginalSong
     * skips rebuilding the lyrics Song.
     */
    private void playVideo(int position, boolean keepOriginalSong)
    {
		if (mVideo != null) 
			{
    		Log.d("PelvaZo", "playVideo() - "+getVideoUrl(mVideo)+", "+position+", "+keepOriginalSong);
    		setControlsVisibility(true);
    		// Stored so onPrepared can seek here once the new stream is ready.
    		mVideo.current_position = position;
    		if (!keepOriginalSong && mVideo != null) {
    			Song song = new Song();
    			song.title = mVideo.song_title;
    			song.artist = mVideo.artist;
    			song.useDB = false;
    			song.youtubeVideoId = mVideo.video_id;
    			// LanguageServer is initialised with this context before its default language is
    			// read.
    			LanguageServer.getInstance(this);
    	        mLyricView.setSong(song, LanguageServer.getDefaultLanguage(this));
    		}

        	try {
                // Reset the media player and load the video URL
        		if (mVideo != null && getVideoUrl(mVideo) != null) {
        			Log.d("PelvaZo", "Creating media player");
        			// reset is required before setDataSource on a player that already held a
        			// stream; prepareAsync returns at once, and onPrepared continues the flow.
        			mMediaPlayer.reset();
                	mMediaPlayer.setDataSource(getVideoUrl(mVideo));
                	mMediaPlayer.setDisplay(mHolder);
                	mMediaPlayer.prepareAsync(); 
                	Log.d("PelvaZo", "Created Media Player: "+getVideoUrl(mVideo));
        		}
        	} catch (Exception e) {
        		Log.e("PelvaZo", "error: " + e.getMessage(), e);
        		// Any failure while setting up the stream shows the network error dialog.
        		MessageDialog.showOk(new NetworkErrorDialog(this));
        	}
    	}
    }
    
    private String getVideoUrl(Video v) {
    	// The URL variant is chosen by the connection: getUrl(1) when Wi-Fi is active, getUrl(0)
    	// otherwise.
    	if (AndroidUtils.isWifiActive(this)) {
    		return v.getUrl(1);
    	} else {
    		return v.getUrl(0);
    	}
    }
    
    private synchronized void stopUpdateThread() {
		// Only sets a flag: the progress handler stops rescheduling after its next tick.
		threadSuspended = true;
	}

	private synchronized void startUpdateThread() {
    	threadSuspended = false;
    	// Kicks off the progress chain with an immediate tick.
    	progressHandler.sendEmptyMessage(0);
    }
	
	/** Button Presses 
	   **/
	  @Override
	  public boolean onKeyDown(int nKeyCode, KeyEvent event) {
	    // D-pad keys reveal the controls; the event still goes on to the default handling.
	    switch (nKeyCode) {
	      case KeyEvent.KEYCODE_DPAD_UP:
	      case KeyEvent.KEYCODE_DPAD_DOWN:
	      case KeyEvent.KEYCODE_DPAD_RIGHT:
	      case KeyEvent.KEYCODE_DPAD_LEFT:
	      case KeyEvent.KEYCODE_DPAD_CENTER:
	    		  setControlsVisibility(true);
				  break;
	    }
		  return super.onKeyDown(nKeyCode, event);
	}

	/** The menu is inflated in onPrepareOptionsMenu, depending on the video.
	   **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with an empty menu so the menu key works; items are added in
		// onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Whether artist info is present chooses between the two menu resources.
		boolean artistInfo = StringUtilsExtended.hasChars(mVideo.artist);
		boolean inDB; 
		if (mVideo.mylibrary_id > 0) {        
			inDB = true;
		} else {
			inDB = false;
		}
		
		// The menu is re-inflated only when its contents don't match. The presence of menu_blip
		// marks the artist-info menu, so a menu already of the right kind is left as it is.
		if (artistInfo && (menu.size() == 0 || menu.findItem(R.id.menu_blip) == null)) {
			menu.clear();
			getMenuInflater().inflate(R.menu.videoplayer_youtube_menu, menu);
		} else if (!artistInfo && (menu.size() == 0 || menu.findItem(R.id.menu_blip) != null)) {
			menu.clear();
			getMenuInflater().inflate(R.menu.videoplayer_gotv_menu, menu);
		}   
		// The findItem result is used without a null check, so both menu resources must contain
		// menu_add_library.
		MenuItem item = menu.findItem(R.id.menu_add_library);
		// A positive mylibrary_id means the video is in the library, so the item offers removal.
		if (inDB) {
			item.setIcon(R.drawable.menu_del_library);
			item.setTitle(R.string.remove_from_library);
		} else {
			item.setIcon(R.drawable.menu_add_library);
			item.setTitle(R.string.add_library);
		}   
		return true;
	}

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      case R.id.menu_blip:
	    	  BlipActivity.showBlipDialog(this, new Song(mVideo));
	    	  break;
	      case R.id.menu_music_maps:
	        launchMusicMap();
	        break;
	      case R.id.menu_resync:
	        launchResync();
	        break;
	      case R.id.menu_settings:
	        launchSettings();
	        break;
	      case R.id.menu_buy_song:
	    	  launchStore();
	    	  break;
	      case R.id.menu_add_library:
	        addRemoveLibrary();
	        break;
	    }
	    return false;
	  }
	  
	  private void launchMusicMap() {
		  Intent i = new Intent(this, MainActivity.class);
		  i.putExtra("set_tab", "com_maps");
		  i.putExtra("artist", mVideo.artist);
		  i.putExtra("title", mVideo.song_title);
		  startActivity(i);
		  // The player closes after handing off, so its onDestroy releases the MediaPlayer.
		  finish();
	  }
	  
	  private void launchResync() {
		  Intent i = new Intent(this, VideoSyncActivity.class);
		  // The video is passed as a Parcelable under the key "video".
		  i.putExtra("video", (Parcelable) mVideo);
		  startActivity(i);	
		  finish();
	  }
	  private void launchShoutwall() {
	  }
	  private void launchSettings() {
		  startActivity(new Intent(this, MainPreferencesActivity.class));
	  }
	  private void launchStore() {
			Intent i = new Intent(this, BuySongActivity.class);
			i.putExtra("artist_name", mVideo.artist);
			i.putExtra("song_title", mVideo.song_title);
			startActivity(i);
			
	  }

		/** Adds/Removes the video from the library
		 * The Add/Remove button simply adds/removes the video to/from the database.
		   **/
		private synchronized void addRemoveLibrary() {
				// Toggles membership: a positive id is deleted and zeroed so the next menu shows
				// Add again; otherwise the video is added.
				int id;
				id=mVideo.mylibrary_id;
			if (id > 0) {
				VideoLibraryDB.deleteVideo(this, mVideo.mylibrary_id);
				mVideo.mylibrary_id=0;
			} else {
				VideoLibraryDB.addVideo(this, mVideo);
			}
		}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		// The buffered percent is shown as the slider's secondary progress.
		mProgress.setSecondaryProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stopUpdateThread();
		// Resets the start position so onPrepared does not seek if this video plays again.
		mVideo.current_position = 0;
		nextSong();
	}		
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.d("PelvaZo", "onPrepared called");
        // Scales the surface to fit the screen while keeping the video's aspect. A 320x240 video
        // on a 480x854 screen is wider than the screen ratio (1.33 > 0.56), so width stays 480 and
        // height becomes round(480 / 1.33) = 360.
        mVideoWidth = mediaPlayer.getVideoWidth();
        mVideoHeight = mediaPlayer.getVideoHeight();
        
        int target_height = mScreenHeight;		 
        int target_width = mScreenWidth;
        float asp_screen = (float) mScreenWidth / mScreenHeight;
        float asp_video = (float) mVideoWidth / mVideoHeight;
        
        if (asp_video > asp_screen) {
        	target_height = Math.round(target_width / asp_video);
        } else {
        	target_width = Math.round(target_height * asp_video);
        }
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
        lp.width = target_width;
        lp.height = target_height;
        mPreview.setLayoutParams(lp);
        
        // setFixedSize makes the surface buffer match the video, which fires surfaceChanged with
        // those dimensions and so sets SURFACE_RESIZED.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            mPreview.invalidate();
        	mPreview.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
        // Resumes a stored position, which playVideo set from the controller's requested position.
        if (mVideo.current_position > 0) {
        	mMediaPlayer.seekTo(mVideo.current_position);
        }
        
        Log.v("PelvaZo", "Video dimensions: "+mVideoWidth+", "+mVideoHeight);
        
        // Allow video to play on next tick
        mController.setTrue(VideoPlayerController.MEDIA_PLAYER_PREPARED);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("PelvaZo", "surfaceChanged called ");
		// Only a surface sized to the video counts; other sizes leave SURFACE_RESIZED clear.
		if (width == mVideoWidth && height == mVideoHeight) {
			mController.setTrue(VideoPlayerController.SURFACE_RESIZED);
		}
	}
    
	private void startPlaying()
	{
  		try {
	        Log.d("PelvaZo", "startPlaying - start()ing MediaPlayer");
	        // Called only when all four controller bits are set; it starts playback, the progress
	        // loop and the 3000 ms initial hide timer.
	        mLoadingIndicator.setVisibility(View.GONE);
	        mMediaPlayer.start();
	        startUpdateThread();
   		    handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, CONTROLS_INITIAL_HIDE_DELAY);
	    } catch (IllegalStateException e) {
			Log.e("PelvaZo", "Caught Exception", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { 
		Log.d("PelvaZo", "surfaceDestroyed called");
		// Losing the surface clears both surface bits; setFalse then resets mAlreadyPlayed, so a
		// new surface triggers a fresh playVideo.
		mController.setFalse(VideoPlayerController.SURFACE_CREATED | VideoPlayerController.SURFACE_RESIZED);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("PelvaZo", "surfaceCreated called");
		// Together with VIDEO_HAS_URL, this is enough for tryPlay to load the stream.
		mController.setTrue(VideoPlayerController.SURFACE_CREATED);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.v("PelvaZo", "VideoPlayer - onDestroy() called");
		// Listeners are detached and the player is released. mMediaPlayer becomes null, which the
		// progress loop, onPause and tryPlay check for.
		mHolder.removeCallback(this);
		stopUpdateThread();
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/** Tracks the readiness flags and loads/starts the video once the required ones are set
	 **/
	private class VideoPlayerController
	{
		/**
		 * Readiness bits 1, 2, 4 and 8. Surface plus URL (3) is enough to load and prepare the
		 * stream; all four (15) are needed to start playback.
		 */
		public static final int SURFACE_CREATED = 1, VIDEO_HAS_URL = 1 << 1, SURFACE_RESIZED = 1 << 2, MEDIA_PLAYER_PREPARED = 1 << 3;
		private static final int REQ_FOR_PLAY = SURFACE_CREATED + VIDEO_HAS_URL;
		private static final int REQ_FOR_START = SURFACE_CREATED + VIDEO_HAS_URL + SURFACE_RESIZED + MEDIA_PLAYER_PREPARED;
		
		/**
		 * mPos is the start position handed to the next playVideo and is zeroed after use. mResync
		 * is passed as keepOriginalSong. mAlreadyPlayed stops repeated playVideo calls while the
		 * load bits stay set.
		 */
		private int mStatus = 0, mPos = 0;
		private boolean mResync = false, mAlreadyPlayed = false;
		
		public synchronized void setTrue(int s) {
			mStatus |= s;
			// Every newly set bit re-evaluates whether to load or start.
			Log.v("PelvaZo", "VideoController: New bits \"" + s + "\", New status \"" + mStatus + "\"");
			tryPlay();
		}
		
		public synchronized void setFalse(int s) {
			mStatus &= ~s;
			
			boolean canPlay = isTrue(REQ_FOR_PLAY);
			
			// Once the surface or URL is lost, the stream is loaded again when both are back.
			if (mAlreadyPlayed && !canPlay) 
				mAlreadyPlayed = false;
			
			Log.v("PelvaZo", "VideoController: Bits removed \"" + s + "\", New status \"" + mStatus + "\"");
		}
		
		private synchronized void tryPlay() 
		{
			boolean canPlay = (isTrue(REQ_FOR_PLAY) && mMediaPlayer != null);
			boolean canStart = (isTrue(REQ_FOR_START) && mMediaPlayer != null);
			
			// Start takes priority over load. Both run on the UI thread through the handler
			// because setTrue can be called from the URL worker thread; posted Runnables bypass
			// handleMessage and its visibility check.
			if (canStart) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						startPlaying();
					}
				});
			} else if (canPlay && !mAlreadyPlayed) {
				mAlreadyPlayed = true;
				// Captured before mPos is reset, so the posted call uses the requested position.
				final int pos = mPos;
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						playVideo(pos, mResync);
					}
				});
				
				mPos = 0;
			}
		}
		
		public boolean isTrue(int s) {
			// True only when every bit of s is set, since the masked value equals s only then:
			// status 7 with s 15 gives 7, which is not ready to start.
			return ((mStatus & s) >= s);
		}
		
		public void play(int pos) {
			play(pos, mResync);
		}
		
		/**
		 * Sets the start position and lyrics flag, then tries to play. If the load bits are not
		 * both set yet, the position waits until they are.
		 */
		public void play(int pos, boolean sync) {			
			mPos = pos;
			mResync = sync;
			tryPlay();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
       
	}
	
	  /**
	   * Showing the controls hides the lyrics and restarts the 2000 ms hide timer, removing any
	   * pending hide first so each interaction extends the delay.
	   */
	  private void setControlsVisibility(boolean isVisible) {
		  if (isVisible) {
			  mLyricView.setVisibility(View.INVISIBLE);
			  mBrandingImg.setVisibility(View.VISIBLE);
			  mTitleText.setVisibility(View.VISIBLE);
			  mBottomControls.setVisibility(View.VISIBLE);

			  handler.removeMessages(MESSAGE_HIDE_CONTROLS);
			  handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, CONTROLS_HIDE_DELAY);
		  } else {
			  // Lyrics reappear only if initUI or the preference left the lyric view enabled.
			  if (mLyricView.isEnabled()) mLyricView.setVisibility(View.VISIBLE);
			  mBrandingImg.setVisibility(View.INVISIBLE);
			  mTitleText.setVisibility(View.GONE);
			  mBottomControls.setVisibility(View.GONE);
		  }
	  }
	  
	  private String getFormattedTime(long time) { 
		    String minutes = "", seconds = "";
		    // Formats ms as m:ss: 125000 gives 2 minutes and 5 seconds, padded to 2:05. Minutes
		    // are not capped at 60.
		    minutes = String.valueOf((int)(time / (60 * 1000)));
		    seconds = String.valueOf((int)(time % (60 * 1000)) / 1000);
		    while (seconds.length() < 2) {
		      seconds = "0" + seconds;
		    }
		    return minutes + ":" + seconds;
	  }
}
