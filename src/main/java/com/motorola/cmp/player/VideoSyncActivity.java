/*
 * Plays one video from the launching intent in a surface while a SyncLyricView follows its
 * position. Playback starts only after several independent asynchronous events have all happened.
 * Each event sets or clears one bit in the inner controller: the surface is created, the URL is
 * known, the player is prepared, and the surface reaches the video size. Once the surface and URL
 * bits are set, playVideo resets and asynchronously prepares the shared MediaPlayer. onPrepared
 * then resizes the preview and sets the prepared bit, and when all four bits are set
 * startPlayingVideo starts the player.
 */
package com.motorola.cmp.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.LanguageServer;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.views.SyncLyricView;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.Video;

/**
 * Acts as its own completion, prepared and surface listener and as the lyric view's media
 * controller, so the player and surface callbacks below all feed the single mController instance.
 */
public class VideoSyncActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, SyncLyricView.MediaController
{
    public static final String KEY_VIDEO = "video";

    /**
     * Read from the intent extras in onCreate; it stays null when there are no extras, and then no
     * URL fetch starts.
     */
    private Video mVideo;

    /**
     * One player is reused for every load through reset in playVideo, and it is released and set
     * to null in onDestroy.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Bounds of the preview box: the display width, plus a height chosen once in onCreate from the
     * orientation; onPrepared fits the video inside them.
     */
    private int mMaxWidth;
    private int mMaxHeight;

    private SurfaceHolder mHolder;
    private SurfaceView mPreview;
    private Button mCancelButton;
    private Button mPauseButton;

    private SyncLyricView mLyricView;
    private final VideoPlayerController mController = new VideoPlayerController();

    /**
     * Set by onPause only when it actually paused a playing player, so onResume reloads only in
     * that case.
     */
    private boolean mPlayOnResume = false;

    ConnectivityManager mConnMgr;

    /**
     * Holds the readiness bits and decides between loading the URL into the player and starting
     * the prepared player.
     */
    private class VideoPlayerController
    {
        /**
         * All four event bits, value 15; only then is the prepared player started.
         */
        private static final int REQ_FOR_START = (1 << 0) + (1 << 1) + (1 << 2) + (1 << 3);
        /**
         * Surface created plus URL known, value 3; this is enough to load the URL into the player
         * but not to start it.
         */
        private static final int REQ_FOR_PLAY = (1 << 0) + (1 << 1);
        public static final int SURFACE_CREATED = 1 << 0;
        public static final int VIDEO_HAS_URL = 1 << 1;
        public static final int SURFACE_RESIZED = 1 << 2;
        public static final int MEDIA_PLAYER_PREPARED = 1 << 3;

        private int mStatus = 0;
        /**
         * Seek target for the next load; it is consumed and reset to 0 as soon as a load is
         * posted.
         */
        private int mPos = 0;
        /**
         * Passed to playVideo as syncOnly; when true, the lyric view keeps its current song.
         */
        private boolean mResync = false;
        /**
         * Stops playVideo from being posted again while the surface and URL bits stay set; it is
         * cleared when either bit drops, or in onPause.
         */
        private boolean mAlreadyPlayed = false;

        /**
         * Each newly set bit may complete a requirement, so tryPlay is checked after every set;
         * calls come from UI callbacks and from the URL fetch thread.
         */
        public void setTrue(int s)
        {
            mStatus |= s;  
            Log.v("PelvaZo", "VideoController: New bits \"" + s + "\", New status \"" + mStatus + "\"");
            tryPlay();
        }

        /**
         * Clearing never starts anything. If the surface or URL bit is gone, mAlreadyPlayed is
         * reset, so the player is loaded again once both bits return, for example after
         * surfaceDestroyed and a later surfaceCreated.
         */
        public void setFalse(int s)
        {
            mStatus &= ~s;
            boolean canPlay =  isTrue(REQ_FOR_PLAY);
            if (mAlreadyPlayed)
            {
                if (!canPlay) mAlreadyPlayed = false;
            }
            Log.v("PelvaZo", "VideoController: Bits removed \"" + s + "\", New status \"" + mStatus + "\"");
        }

        /**
         * Starting takes precedence over loading: with all four bits set the prepared player is
         * started, otherwise with bits 1 and 2 set a single load is posted. Both kinds of work are
         * posted to the handler, so the player and views are touched on the UI thread even when
         * the call comes from the fetch thread.
         */
        private synchronized void tryPlay() 
        {
            boolean canPlay =  isTrue(REQ_FOR_PLAY) && mMediaPlayer!=null;
            boolean canStart = isTrue(REQ_FOR_START) && mMediaPlayer!=null; 
            
            if (canStart)
            {
                handler.post(new Runnable() {
                    public void run() {
                        startPlayingVideo();
                    }  
                });
            } 
            else
            {
                if (canPlay) 
                {
                    if (!mAlreadyPlayed)
                    {
                        mAlreadyPlayed = true;                   
                        // The position is copied now because mPos is zeroed below before the
                        // Runnable runs, whereas mResync is read only when the Runnable runs.
                        final int pos = mPos;
                        handler.post(new Runnable() {
                            public void run() {
                                playVideo(pos, mResync);
                            }
                        });
                        mPos = 0;
                    }
                } 
            }
        }
        
        /**
         * Every bit of s must be set. mStatus & s can only contain bits of s, so it reaches s only
         * by equalling it. Example: status 5 with s = 3 gives 5 & 3 = 1, which is below 3, so the
         * result is false.
         */
        public boolean isTrue(int s)
        {
            return (mStatus & s) >= s;
        }
        
        public void play(int pos)
        {
            play(pos, mResync);
        }
        
        /**
         * Records where the next load should seek, then asks tryPlay. If the surface or URL is not
         * ready, the position waits in mPos until the bit that completes them arrives; if a load
         * was already posted, nothing new happens.
         */
        public void play(int pos, boolean sync)
        {
            mPos = pos;
            mResync = sync; 
            tryPlay();
        }
    }

    /**
     * With no URL yet, a background thread discards the cached one, fetches it and sets
     * VIDEO_HAS_URL on success; failures become handler messages that show dialogs. With a URL
     * already present, the bit is set at once on the calling thread. A fetch that returns null
     * without throwing sets no bit and shows nothing.
     */
    public synchronized void prepareVideoUrl()
    {
        setLoadingVisible(true);

        if (getVideoUrl(mVideo) == null)
        {
            Thread t = new Thread(){

                @Override
                public void run()
                {
                    try
                    {
                        mVideo.invalidateUrl();
                        String url = getVideoUrl(mVideo);
                        Log.e("PelvaZo", "Video URL: " + url);

                        if(url != null)
                        {
                            mController.setTrue(VideoPlayerController.VIDEO_HAS_URL);
                        }
                    }
                    catch (CommunicationException e)
                    {
                        Log.e("PelvaZo", "Error fetching youtube URL: " + e.getMessage());
                        handler.sendEmptyMessage(MESSAGE_CONNECTION_ERROR);
                    }
                    catch (Video.UrlUnavailableException e)
                    {
                        Log.e("PelvaZo", "Error fetching youtube URL: " + e.getMessage());
                        handler.sendEmptyMessage(MESSAGE_NO_RESULTS);
                    }

                }
            };
            t.start();
        }
        else
        {
            mController.setTrue(VideoPlayerController.VIDEO_HAS_URL);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.video_sync);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mPreview = (SurfaceView) findViewById(R.id.surface);
        mHolder = mPreview.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.setKeepScreenOn(true);

        mMaxWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        // Orientation is read only here; onConfigurationChanged does not recompute these bounds.
        mMaxHeight = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 100 : 200;

        mPreview.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
            }
        });

        mPauseButton = (Button) findViewById(R.id.button_pause);
        mPauseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // Toggles the player and relabels the button with the action the next tap
                // performs. A start before preparation throws IllegalStateException, which is
                // logged and leaves the label unchanged.
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.pause();
                    mPauseButton.setText(R.string.play);
                }
                else
                {
                    try
                    {
                        mMediaPlayer.start();
                        mPauseButton.setText(R.string.pause);
                    }
                    catch (IllegalStateException ex)
                    {
                        Log.v("PelvaZo", "VideoPlayer - togglePause: " + ex.getMessage());
                    }
                }
            }
        });

        mCancelButton = (Button) findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                finish();
            }
        });

        // Listeners are registered before any load so that onPrepared is delivered for the first
        // prepareAsync.
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setScreenOnWhilePlaying(true);


        mLyricView = (SyncLyricView)findViewById(R.id.lyric_view);
        mLyricView.setMediaController(this);
        mLyricView.setShowPrev(false);
        mLyricView.setCountDown(false);

        Bundle b = this.getIntent().getExtras();
        if(b != null)
        {
            mVideo = b.getParcelable(KEY_VIDEO);
            prepareVideoUrl();
        }

        NotificationUtilities.cancelPlayingNotification(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Same toggle as the pause button, but it leaves the button label alone.
     */
    public void togglePause()
    {
        if (mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
        }
        else
        {
            try
            {
                mMediaPlayer.start();
            }
            catch (IllegalStateException ex)
            {
                Log.v("PelvaZo", "VideoPlayer - togglePause: " + ex.getMessage());
            }
        }
    }

    /**
     * Clearing the prepared bit stops a later surface event from starting the player while it is
     * paused. mAlreadyPlayed is reset here because the surface and URL bits may still be set, in
     * which case setFalse would not have reset it, and onResume could not reload.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        mController.setFalse(VideoPlayerController.MEDIA_PLAYER_PREPARED);

        try
        {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying())
            {
                mMediaPlayer.pause();
                mPlayOnResume = true;
                mController.mAlreadyPlayed = false;
            }
        }
        catch(IllegalStateException ise)
        {
            Log.e("PelvaZo", "Caught Exception", ise);
        }
    }

    /**
     * The current position becomes the seek target for a fresh prepare. The flag is cleared in
     * finally so that a thrown IllegalStateException does not cause the reload to repeat on a
     * later resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            if(mPlayOnResume && mMediaPlayer != null)
                mController.play(mMediaPlayer.getCurrentPosition());
        }
        catch(IllegalStateException ise)
        {
            Log.e("PelvaZo", "Caught Exception", ise);
        }
        finally
        {
            mPlayOnResume = false;
        }
    }

    /**
     * Storing the start position on the video lets onPrepared seek there after the asynchronous
     * prepare. The player is reset before each new data source because it is reused across loads,
     * and any failure during setup shows the network error dialog instead of preparing.
     */
    private void playVideo(int startingPosition, boolean syncOnly)
    {
        if(mVideo != null)
        {
            Log.d("PelvaZo", "playVideo() - " + getVideoUrl(mVideo) + ", " + startingPosition + ", " + syncOnly);

            mVideo.current_position = startingPosition;

            if (!syncOnly && mVideo != null)
            {
                // only replace the lyric view's song if this is not a sync only video
                Song s = new Song();
                s.title = mVideo.song_title;
                s.artist = mVideo.artist;
                s.useDB = false;
                s.youtubeVideoId = mVideo.video_id;
                mLyricView.setSong(s, LanguageServer.getDefaultLanguage(this));
            }

            try
            {
                if(mVideo != null && getVideoUrl(mVideo) != null)
                {
                        Log.d("PelvaZo", "Creating media player");

                        mMediaPlayer.reset();
                        mMediaPlayer.setDataSource(getVideoUrl(mVideo));
                        mMediaPlayer.setDisplay(mHolder);
                        mMediaPlayer.prepareAsync();

                        Log.d("PelvaZo", "Created Media Player: " + getVideoUrl(mVideo));
                }
            }
            catch(Exception e)
            {
                Log.e("PelvaZo", "error: " + e.getMessage(), e);
                MessageDialog.showOk(new NetworkErrorDialog(this));
            }
        }
    }

    /**
     * Every URL lookup here uses index 0 of the video's URLs; prepareVideoUrl treats null as not
     * yet fetched.
     */
    private String getVideoUrl(Video v)
    {
        return v.getUrl(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        return super.onKeyDown(keyCode, msg);
    }

    public void onCompletion(MediaPlayer arg0)
    {
    }

    /**
     * Fits the video into mMaxWidth by mMaxHeight while keeping its aspect ratio. Example: a 480
     * by 200 box has ratio 2.4, and a 320 by 240 video has ratio about 1.333. The video is
     * narrower, so the height stays 200 and the width becomes round(200 × 1.333) = 267.
     */
    public void onPrepared(MediaPlayer mediaplayer)
    {
        Log.d("PelvaZo", "onPrepared called");

        mVideoWidth = mediaplayer.getVideoWidth();
        mVideoHeight = mediaplayer.getVideoHeight();

        int target_width = mMaxWidth;
        int target_height = mMaxHeight;

        float asp_screen = (float)mMaxWidth/(float)mMaxHeight;
        // A zero video height makes this ratio infinite, or NaN when the width is also zero.
        // Infinity takes the first branch and gives a height of 0; NaN fails the comparison and
        // gives a width of 0.
        float asp_video = (float)mVideoWidth/(float)mVideoHeight;

        if (asp_video > asp_screen)
        {
            target_height = Math.round((target_width) / asp_video);
        }
        else
        {
            target_width = Math.round((target_height) * asp_video);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mPreview.getLayoutParams();
        lp.width = target_width;
        lp.height = target_height;
        mPreview.setLayoutParams(lp);

        // The fixed buffer size is requested only for real dimensions; surfaceChanged sets
        // SURFACE_RESIZED only for a surface of exactly this size.
        if(mVideoWidth != 0 && mVideoHeight != 0)
        {
            mPreview.invalidate();
            mPreview.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }

        // A position of 0 means play from the beginning, so no seek is issued.
        if(mVideo.current_position > 0)
            mMediaPlayer.seekTo(mVideo.current_position);

        Log.v("PelvaZo", "Video dimensions: " + mVideoWidth+", "+mVideoHeight);

        // The prepared bit is set last, after the resize and seek, so a start triggered by it sees
        // the final layout and position.
        mController.setTrue(VideoPlayerController.MEDIA_PLAYER_PREPARED);
    }

    /**
     * Only a surface matching the video's pixel size counts as resized; any other size leaves the
     * bit as it was.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
        Log.d("PelvaZo", "surfaceChanged called ");

        if (width == mVideoWidth && height == mVideoHeight)
        {
            mController.setTrue(VideoPlayerController.SURFACE_RESIZED);
        }
    }

    /**
     * Runs only from tryPlay once all four bits are set; it also enables the pause button with the
     * pause label.
     */
    private void startPlayingVideo()
    {
        try
        {
            Log.d("PelvaZo", "startPlaying - start()ing MediaPlayer");
            setLoadingVisible(false);
            mMediaPlayer.start();
            mPauseButton.setText(R.string.pause);
            mPauseButton.setEnabled(true);
        }
        catch(IllegalStateException ise)
        {
            Log.e("PelvaZo", "Caught Exception", ise);
        }
    }

    /**
     * Losing the surface clears both surface bits, so starting again needs a new create and a
     * matching resize, and setFalse also reopens the load step.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        Log.d("PelvaZo", "surfaceDestroyed called");
        mController.setFalse(VideoPlayerController.SURFACE_CREATED | VideoPlayerController.SURFACE_RESIZED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("PelvaZo", "surfaceCreated called");
        mController.setTrue(VideoPlayerController.SURFACE_CREATED);
    }

    /**
     * Listeners are detached before release and the field is set to null. After that, tryPlay
     * refuses to act, and getPosition and isPlaying fall back to 0 and false.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.v("PelvaZo", "VideoPlayer - onDestroy() called");

        mHolder.removeCallback(this);
        // nothing posted for the player or from the URL fetch runs after this
        handler.removeCallbacksAndMessages(null);

        if(mMediaPlayer != null)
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

    /**
     * The fetch thread sends MESSAGE_CONNECTION_ERROR for communication failures and
     * MESSAGE_NO_RESULTS when no URL is available.
     */
    protected static final int MESSAGE_HIDE_LOADING = 4;
    protected static final int MESSAGE_NO_RESULTS = 5;
    private static final int MESSAGE_CONNECTION_ERROR = 1;
    protected static final int MESSAGE_SHOW_LOADING = 3;
    /**
     * Created along with the activity on the UI thread, so Runnables and messages posted from the
     * fetch thread run there.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // a URL fetch that ends after the screen was closed shows nothing
            if (isFinishing()) return;
            if (msg.what == MESSAGE_CONNECTION_ERROR)
            {
                MessageDialog.showOk(new NetworkErrorDialog(VideoSyncActivity.this));
            }
            else if (msg.what == MESSAGE_SHOW_LOADING)
            {
                setLoadingVisible(true);
            }
            else if (msg.what == MESSAGE_HIDE_LOADING)
            {
                setLoadingVisible(false);
            }
            else if (msg.what == MESSAGE_NO_RESULTS)
            {
                MessageDialog.showOk(new ErrorDialog(VideoSyncActivity.this), getString(R.string.no_results));
            }
            super.handleMessage(msg);
        }
    };

    private void setLoadingVisible(boolean b)
    {
        
    }

    /**
     * Player position in milliseconds for the lyric view's controller role; any exception,
     * including one from a released or null player, yields 0.
     */
    public long getPosition()
    {
        long r = 0;
        try { r = mMediaPlayer.getCurrentPosition(); } catch (Exception e) {}
        return r;
    }

    /**
     * Any exception, including one from a released or null player, is reported as not playing.
     */
    public boolean isPlaying()
    {
        boolean r = false;
        try { r = mMediaPlayer.isPlaying(); } catch (Exception e) {}
        return r;
    }

    public void startPlaying()
    {

    }

    /**
     * Closes the screen when the lyric sync reports that it has finished.
     */
    public void onSyncFinished()
    {
        finish();
    }
}
