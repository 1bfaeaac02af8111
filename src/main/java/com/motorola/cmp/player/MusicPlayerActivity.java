/*
 * Runs the now-playing screen for a bound playback service: it binds in onResume, takes the
 * service's status, then registers a binder listener whose status callbacks are posted to mHandler
 * so that onStatusChanged updates buttons, title, menu and buffering indicator on the main thread.
 * While resumed, the same handler drives a 250 ms progress poll, a 4 second timer that hides the
 * pressed-state controls, and repeating seek runnables started by long presses on the skip
 * buttons. onPause undoes all of this in reverse: it stops the poll, drops pending callbacks and
 * messages, removes the listener, unbinds and sets mInterface to null. Every service call checks
 * or relies on mInterface being set, so controls pressed while unbound do nothing.
 */
package com.motorola.cmp.player;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.motorola.cmp.HomeListActivity;
import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.dialog.DataChargeWarningDialog;
import com.motorola.cmp.common.dialog.DataModeWarningDialog;
import com.motorola.cmp.common.dialog.ExternalDiskErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.preferences.DataManager;
import com.motorola.cmp.service.IStatusChangedListener;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.views.AbsLyricView;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.Song;

import java.io.File;

public class MusicPlayerActivity extends AbsMusicPlayer {
    
    /**
     * Tag for messages that carry a new MPDStatus from the binder thread to mHandler; onPause
     * removes any still queued so none are handled after unbinding.
     */
    private final int STATUS_CHANGE_ID = 1;
    
    /**
     * Created during construction, so it is bound to the thread that builds the activity, the main
     * thread; every runnable and status message in this class therefore touches views on that
     * thread.
     */
    private final Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        
        if (msg.what == STATUS_CHANGE_ID) {
            MPDStatus status = (MPDStatus)msg.obj;
            onStatusChanged(status);
        }
      }
    };
    
    /**
     * Proxy to the service, set in onServiceConnected and cleared in onPause; each caller checks
     * it for null or catches the failure.
     */
    protected IPelvaZoMPD mInterface;
    
    /**
     * Shown by showBufferingProgress for status 6 and hidden again when status 0 arrives.
     */
    protected ProgressBar mBufferingIndeterminteProgressBar;
    
    /** A value of true means the update thread is running, which keeps
     *  updating the time related stats. */
    private boolean mThreadRunning = false;
    
    public MusicPlayerActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    /**
     * Inflates the layout and, only when the config asks for extra buttons, reveals them and wires
     * their clicks; each view is null-checked because the layout may lack it.
     */
    protected void initLayout() {
        setContentView(com.motorola.cmp.R.layout.now_playing_local);
        
        mBufferingIndeterminteProgressBar = (ProgressBar)findViewById(com.motorola.cmp.R.id.music_progress_buffering);
        
        if (AppConfigSettings.showExtraNowPlayingButtons()) {
            findViewById(com.motorola.cmp.R.id.extra_controls).setVisibility(View.VISIBLE);
            
            final View topSong = findViewById(com.motorola.cmp.R.id.music_top_song);
            if (topSong != null) {
                topSong.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Reads the status last set through setMPDStatus, so the artist is the one
                        // on screen at click time; nothing opens when there is no song or the
                        // artist is blank.
                        Song song = getStatus().getSong();
                        if (song != null && StringUtils.hasChars(song.artist)) {
                            Intent i = new Intent(MusicPlayerActivity.this, MainActivity.class);
                            i.putExtra("set_tab", "pls_top50");
                            i.putExtra("artist", song.artist);
                            startActivity(i);
                        }
                    }
                });
            }
            
            View searchVideo = findViewById(com.motorola.cmp.R.id.music_video);
            if (searchVideo != null) {
                searchVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The video search runs only through the warning dialog helper, which
                        // takes the work as a Runnable and decides whether to warn first.
                        DataModeWarningDialog.showWarningIfNeeded(MusicPlayerActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                findVideos();
                            }
                            
                        });
                    }
                });
            }
    
            final View nearbyMap = findViewById(com.motorola.cmp.R.id.music_nearby);
            if (nearbyMap != null) {
                nearbyMap.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        DataModeWarningDialog.showWarningIfNeeded(MusicPlayerActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                loadMusicMaps();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate so the album view and skip buttons from the base class exist when
        // listeners and layout tweaks are attached.
        super.onPostCreate(savedInstanceState);
        
        final LinearLayout progressLayout = (LinearLayout)findViewById(com.motorola.cmp.R.id.music_show_pressed);
        if (progressLayout != null) {
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
            
            ViewTreeObserver vto = getAlbumView().getViewTreeObserver();
            // Margins depend on the album view's measured width, which is only known after the
            // first layout pass, so the change waits for a global layout callback.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver vto = getAlbumView().getViewTreeObserver();
                    // The listener removes itself at once so the margins are set a single time;
                    // left in place, each later layout would double the bottom margin again, for
                    // example 10, 20, 40.
                    vto.removeGlobalOnLayoutListener(this);
                    
                    // Outside portrait the panel is pushed right by the album width; with extra
                    // buttons the bottom margin is also doubled, e.g. 12 becomes 24, in either
                    // orientation.
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                        if (AppConfigSettings.showExtraNowPlayingButtons()) {
                            lp.setMargins(getAlbumView().getWidth(), lp.topMargin, lp.rightMargin, lp.bottomMargin*2);
                        } else {
                            lp.setMargins(getAlbumView().getWidth(), lp.topMargin, lp.rightMargin, lp.bottomMargin);
                        }
                    } else {
                        if (AppConfigSettings.showExtraNowPlayingButtons()) {
                            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin*2);
                        }
                    }
                }
                
            });
        }

        // Peeks at the service's status before any binding exists so the screen shows the right
        // state at once; only status 0 is applied here, the rest waits for onMPDServiceConnected.
        MPDStatus status = PelvaZoMPD.peekStatus();
        if (status != null && status.status == 0) {
            setMPDStatus(status);
            invalidatePlayButton(status);
        }

        getLyricView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.onEvent("lyric view open song details");
                showSongDetails(false, true);
            }
        });
        
        // These two views swap in showPressedState and hidePressedState; both may be null and
        // every use checks for that.
        mPressedView = findViewById(R.id.music_show_pressed);
        mIdleView = findViewById(R.id.music_hide_pressed);
        
        View skipBack = super.getSkipBackButton();
        if (skipBack != null) {
            // Long click starts a repeating seek and the touch listener stops it on ACTION_UP, so
            // both listeners are needed together.
            skipBack.setOnLongClickListener(this);
            skipBack.setOnTouchListener(this);
        }
        View skipForward = super.getSkipForwardButton();
        if (skipForward != null) {
            skipForward.setOnLongClickListener(this);
            skipForward.setOnTouchListener(this);
        }

        // Keeps the resync menu item in step with whether lyrics are loaded; mMenu is null until
        // the options menu has been created, so this does nothing before then.
        getLyricView().registerLyricStatusListener(new AbsLyricView.LyricStatusListener() {
            @Override
            public void lyricStatusChanged(int status) {
                if (mMenu != null) {
                    MenuItem mi = mMenu.findItem(R.id.menu_resync);
                    mi.setVisible(getLyricView()!=null && getLyricView().hasLyrics());
                }
            }
        });
    }

    protected View mIdleView;
    protected View mPressedView;
    protected boolean mIsPressedState = false;
    /**
     * Milliseconds the pressed controls stay up after the last touch, 4 seconds.
     */
    protected static final long PRESSED_STATE_HIDE_DELAY = 4000;
    
    @Override
    protected void onPause() {
        // Teardown order matters: the poll and every pending runnable or message are removed first
        // so nothing calls into mInterface after it is cleared below.
        super.onPause();
        stopUpdateThread();

        mHandler.removeCallbacks(mHidePressedState);
        mHandler.removeCallbacks(mForwardSeeker);
        mHandler.removeCallbacks(mBackwardSeeker);
        mHandler.removeMessages(STATUS_CHANGE_ID);
        
        // The listener is removed before unbinding because it is a binder object the service
        // holds; otherwise the service would keep calling into a paused screen.
        if (mInterface != null) {
            try {
                mInterface.removeStatusChangedListener(mStatusChangedBinder);
            } catch (RemoteException re) {
                Log.e(getString(com.motorola.cmp.R.string.app_name), "Error removing status listener", re);
            }
        }
        
        // Any exception from unbinding is logged rather than thrown so mInterface is still set to
        // null.
        try {
            unbindService(mConnection);
        } catch (Exception e) { 
            Log.e(getString(com.motorola.cmp.R.string.app_name), "Failed unbinding service", e);
        }
        mInterface = null;
    }

    protected boolean isModeAcceptable(MPDStatus status) {
        // Only modes 0 and 1 are kept; onMPDServiceConnected sends any other mode back to the home
        // list.
        return status.mode == 1 || status.mode == 0;
    }
    
    protected boolean isStatusAcceptable(MPDStatus status) {
        return status.status == 6 || status.status == 0
           || status.status == 1 || status.status == 4;
    }
    
    private boolean isStatusAndModeAcceptable(MPDStatus status) {
        return isStatusAcceptable(status) && isModeAcceptable(status);
    }
    
    @Override
    protected void onResume() {
        // The service is started before it is bound so it keeps running after unbindService in
        // onPause; BIND_AUTO_CREATE also creates it if needed.
        super.onResume();
        
        startService(new Intent(this, PelvaZoMPD.class));
        bindService(new Intent(this, PelvaZoMPD.class), mConnection, Context.BIND_AUTO_CREATE);
        
        // Progress polling and the 4 second hide timer restart on every resume because onPause
        // removed both.
        startUpdateThread();
        mHandler.postDelayed(mHidePressedState, PRESSED_STATE_HIDE_DELAY);
    }

    /**
     * Static, so the data warning is shown once per process across instances until a finishing
     * instance resets it in onDestroy.
     */
    private static boolean sShowAlready = false;
    
    /**
     * Shows the warning only when the config enables it, it has not been dismissed in this
     * process, and the stored preference still asks for it; the return value tells whether it was
     * shown.
     */
    private boolean showAttentionDialog() {
        if (AppConfigSettings.showInitialDataWarning() && !sShowAlready
                && getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE).getBoolean("show_initial_data_warning", true)) {
            showDialog(com.motorola.cmp.R.id.dialog_data_warning);
            
            return true;
        }
        
        return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case com.motorola.cmp.R.id.dialog_data_warning:
                DataChargeWarningDialog charges = new DataChargeWarningDialog(this);
                // Dismiss handles both outcomes: quitting finishes the screen and stops the
                // service, otherwise the static flag keeps the warning from reappearing.
                charges.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // so we don't remember it, but it calls onDismiss
                        removeDialog(com.motorola.cmp.R.id.dialog_data_warning);
                        DataChargeWarningDialog dcWarningDialog = (DataChargeWarningDialog)dialog;
                        if (dcWarningDialog.shouldQuit()) {
                            MusicPlayerActivity.this.finish();
                            if (mInterface != null) {
                                try {
                                    mInterface.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            sShowAlready = true;
                        }
                    }
                });
                dialog = charges;
                break;
            default:
                dialog = super.onCreateDialog(id);
        } 
        return dialog;
    }  
    
    @Override
    protected void onDestroy() {
        // Resets the once-per-process flag only on a real finish, not on a destroy caused by
        // rotation, so a rotated screen does not warn again.
        if (isFinishing()) {
            sShowAlready = false;
        }
        super.onDestroy();
    }
    
    @Override 
    protected void onStart() {
        super.onStart();
        // Sends the start event on every onStart, including returns from the background;
        // subclasses can override sendFlurryEvent to report another name.
        sendFlurryEvent();
    }
    
    protected void sendFlurryEvent() {
        FlurryAgent.onEvent("music player start");
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Starts the repeating seeker for the pressed skip button; it reposts itself until onTouch
        // sees ACTION_UP or onPause removes it.
        if( v.getId() == com.motorola.cmp.R.id.music_skip_backward ) {
            mHandler.post(mBackwardSeeker);
        } else if( v.getId() == com.motorola.cmp.R.id.music_skip_forward ) {
            mHandler.post(mForwardSeeker);
        }
        
        // Returning true consumes the long press so no normal click follows it.
        return true;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == com.motorola.cmp.R.id.music_skip_backward) {
                mHandler.removeCallbacks(mBackwardSeeker);
            } else if (v.getId() == com.motorola.cmp.R.id.music_skip_forward) {
                mHandler.removeCallbacks(mForwardSeeker);
            }
        }
        // Returns false so the button still receives its own click and long-click handling.
        return false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // getChangingConfigurations is 0 unless the stop is part of a configuration change such as
        // rotation, so playback is paused only on a real leave.
        int configurationsFlag = getChangingConfigurations();
        if (!AppConfigSettings.supportsBackgroundStreamingAudio()
                && configurationsFlag == 0) { //when orientation changes, don't stop music
            Song song = getStatus().getSong();
            // Only streaming songs with status 6 or 0 are paused; the request goes to the service
            // as an intent action, since the binding was already dropped in onPause.
            if (song != null && song.isStreaming() && (getStatus().status == 6 || getStatus().status == 0)) {
                Intent intent = new Intent(this, PelvaZoMPD.class);
                intent.setAction("pelvazo.intent.action.PAUSE_IF_PLAYING");
                startService(intent);
            }
        }
    }

    private void startUpdateThread() {
        // Removing any queued copy before posting keeps a single poll loop even if start is called
        // twice.
        mThreadRunning = true;
        mHandler.removeCallbacks(mUpdateProgress);
        mHandler.post(mUpdateProgress);
    }
    
    private void stopUpdateThread() {
        // Clearing the flag stops a run already in progress from reposting itself, and
        // removeCallbacks drops the one already queued.
        mThreadRunning = false;
        mHandler.removeCallbacks(mUpdateProgress);
    }
    
    /**
     * Called from onServiceConnected after every bind, so it runs on each resume; it picks one of
     * three paths: play an http URI, answer a headset long press, or attach to whatever the
     * service is already doing.
     */
    protected void onMPDServiceConnected() {
        
        try {
            MPDStatus status = mInterface.getMPDStatus();
            setMPDStatus(status);
             
            Intent intent = getIntent();
            Uri uri = intent.getData();
            // getScheme returns null for a URI without a scheme, so the comparison is made on the
            // constant. Only http URIs are played directly, as a single song of
            // song_type 2.
            if (uri != null && uri.toString().length() > 0 && "http".equals(uri.getScheme())) {
                Log.d("Pelvazo", "onMPDServiceConnected got http request");
                Song song = new Song();
                song.song_type = 2;
                song.path = uri.toString();
                // The listener is added before playback starts so the first status changes of the
                // new stream reach the screen.
                mInterface.addStatusChangedListener(mStatusChangedBinder);
                mInterface.startPlayingSongs(new Song[] {song}, 0);
                invalidatePlayButton(status);
                invalidateTopSongButton(status);
                showAttentionDialog();
                // Clearing the data stops the next resume, which rebinds and runs this method
                // again, from restarting the same stream.
                intent.setData(null); 
            } else {
                Bundle b = intent.getExtras();
                // The headset path needs the extra, a known status, mode other than 3 and status
                // other than 0; the startPlaying arguments are passed to the service as they
                // stand.
                if (b != null && b.getBoolean("headset_long_press", false) && status != null && status.mode != 3 && status.status != 0) {
                    if (mInterface.startPlaying(0, 0, 0, true, null, 0, 0, 1)) {
                        // The extra is removed so a later rebind does not trigger the same start a
                        // second time.
                        getIntent().removeExtra("headset_long_press");
                        mInterface.addStatusChangedListener(mStatusChangedBinder);
                        invalidatePlayButton(status);
                        invalidateTopSongButton(status);
                        showAttentionDialog();
                        return;
                    } else { 
                        // When startPlaying returns false an error dialog is shown and control
                        // falls through to the normal mode check below.
                        MessageDialog.showOk(new ExternalDiskErrorDialog(this), getString(com.motorola.cmp.R.string.sd_error));
                    }
                } 
                // A mode other than 0 or 1 means this screen has nothing to show, so it opens the
                // home list and closes; a null status skips this and goes to the else branch.
                if (status != null && !isModeAcceptable(status) ) {
                    launchHomeActivity();
                    finish();
                } else {
                    showAttentionDialog();
                    mInterface.addStatusChangedListener(mStatusChangedBinder);
                    // Applies the current status once by hand, since the listener only reports
                    // later changes.
                    onStatusChanged(status);
                    invalidatePlayButton(status);
                    invalidateTopSongButton(status);
                }
            }
        } catch (RemoteException e) {
            Log.e(getString(com.motorola.cmp.R.string.app_name), e.toString());
        }
    }
    
    private void launchHomeActivity() {
        Intent intent = new Intent(MusicPlayerActivity.this, HomeListActivity.class);
        // CLEAR_TOP reuses an existing home list in the task and closes the screens above it
        // instead of stacking a new copy.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Runs on the main thread for each status posted by the binder listener and once after
     * connecting; stored status, top-song button and menu are refreshed before the switch so every
     * branch sees them updated.
     */
    protected void onStatusChanged(MPDStatus status) {
        setMPDStatus(status);
        invalidateTopSongButton(status);
        
        invalidateOptionsMenu(mMenu);
        
        switch(status.status) {
          case 0:
              invalidatePlayButton(status);
              mBufferingIndeterminteProgressBar.setVisibility(View.GONE);
              
            // The label is set only for status 0; status 6 puts a buffering title in its place
            // through showBufferingProgress.
            Song song = status.getSong();
            setupLabel(song);

            break;
        case 1:
            invalidatePlayButton(status);
            break;
        case 9:
            // Status 9 toasts the failing song's artist and title, when there is a song, and
            // closes the screen.
            Song commSong = status.getSong();
            handleCommunicationsError(commSong);
            finish();
            break;
        case 5:
            Toast.makeText(getApplicationContext(), com.motorola.cmp.R.string.no_sdcard_found, Toast.LENGTH_LONG).show();
            finish();
            // fall through
        case 2:
        case 3:
            launchHomeActivity();
            finish();

            break;
        case 6:
              showBufferingProgress(status);
              break;
        default:
            break;
        } 
    }
    
    private void showBufferingProgress(MPDStatus status) {
        mBufferingIndeterminteProgressBar.setVisibility(View.VISIBLE);
        // Title becomes the buffering string, a space and the song's label, for example "Buffering
        // Artist - Title" if getLabel gives that form.
        setTitle(getString(com.motorola.cmp.R.string.buffering) + " " + getLabel(status.getSong()));
    }

    protected void handleCommunicationsError(Song song) {
        if (song != null) {
            // The artist and title are joined with " - " through combineStrings and appended after
            // the error text.
            String msg = getString(com.motorola.cmp.R.string.error_loading_song) + " " + StringUtils.combineStrings(song.artist, song.title, " - ");
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }
    
    private void invalidatePlayButton(MPDStatus status) {
        ImageView pauseButton = (ImageView)getPauseButton();
        if (pauseButton != null) {
            // Status 0 shows the pause image; every other status, including 6 and 1, shows the
            // play image.
            if (status.status == 0) {
                pauseButton.setImageResource(com.motorola.cmp.R.drawable.button_pause_off);
            } else {
                pauseButton.setImageResource(com.motorola.cmp.R.drawable.button_play_off);
            }
        }
    }
    
    /**
     * The top-song button is enabled only when a song exists and its artist passes
     * isStringValidMetaData; it is left alone when the extra buttons are off or the view is
     * absent.
     */
    protected void invalidateTopSongButton(MPDStatus status) {
        if (AppConfigSettings.showExtraNowPlayingButtons()) {
            View topSong = findViewById(R.id.music_top_song);
            if (topSong != null) {
                Song song = status.getSong();
                if (song != null) {
                    if (!MediaStoreUtils.isStringValidMetaData(song.artist)) {
                        topSong.setEnabled(false);
                    } else {
                        topSong.setEnabled(true);
                    }
                } else {
                    topSong.setEnabled(false);
                }
            }
        }
    }
    
    /**
     * Each tick fetches buffering percentage, position and duration; an exception is logged and
     * swallowed so the poll loop keeps reposting.
     */
    protected void dispatchProgressUpdate() {
        try {
            if (mInterface != null) {
                setBufferingProgress(mInterface.getBufferingPercentage());
                setPosition(mInterface.getCurrentPosition());
                setDuration(mInterface.getDuration());
            }
        } catch (Exception e) {
            Log.e("PelvaZo", "Exception updating progress", e);
        }
    }

    @Override
    public void onMusicControlClicked(int which) {
        if (mInterface != null) {
        
            try {
                switch (which) {
                    case 1:
                        mInterface.togglePause();
                        break;
                    case 2:
                        FlurryAgent.onEvent("play next song");
                        mInterface.skipForward();
                        break;
                    case 3:
                        FlurryAgent.onEvent("play previous song");
                        mInterface.skipBack();
                        break;
                }
            } catch (RemoteException e) {
                Log.e("PelvaZo", "RemoteException in onMusicControlClicked", e);
            }
        }

    }

    @Override
    public void seekToPosition(long pos, boolean pause) {
        if (mInterface != null) {
            try {
                // The position is cast from long to int milliseconds before being sent to the
                // service.
                mInterface.seekMs((int)pos);
                
                // After seeking, the pause flag toggles only when the current status is 0; for
                // other statuses the flag has no effect.
                if (pause && getStatus().status == 0) {
                    mInterface.togglePause();
                }
            } catch (RemoteException e) {
                Log.e("PelvaZo", "Exception seeking", e);
            }
        }
    }
    
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the raw binder in the generated proxy and then runs the connect logic at once
            // on the main thread.
            mInterface = IPelvaZoMPD.Stub.asInterface(service);
            MusicPlayerActivity.this.onMPDServiceConnected();
        }
    
        // Only logs; mInterface stays set until onPause, so calls in between may throw and are
        // caught by their callers.
        public void onServiceDisconnected(ComponentName className) {
            Log.e("", "onServiceDisconnected");
        }
    };
    
    /**
     * Binder object handed to the service; its methods run on binder threads, which is why status
     * changes are forwarded through mHandler instead of touching views here.
     */
    private final IStatusChangedListener.Stub mStatusChangedBinder = new IStatusChangedListener.Stub() {
        
        @Override
        public void onStatusChanged(MPDStatus status) throws DeadObjectException {
            Message msg = mHandler.obtainMessage();
            msg.obj = status;
            msg.what = STATUS_CHANGE_ID;
            mHandler.sendMessage(msg);
        }

        @Override
        public boolean isShowingLyrics() throws RemoteException {
            return getLyricView().hasLyrics();
        }
    };
    
    private final Runnable mUpdateProgress = new Runnable() {
        public void run() {
            dispatchProgressUpdate();
            // Reposts every 250 ms, four updates a second, only while the flag is set;
            // stopUpdateThread clears it.
            if (mThreadRunning) {
                mHandler.postDelayed(this, 250);
            }
        }
    };
    
    private final Runnable mHidePressedState = new Runnable() {

        @Override
        public void run() {
            hidePressedState();
        }
    };
    
    /**
     * Any touch restarts the 4 second countdown: the old hide is cancelled, the pressed controls
     * are shown, and a fresh hide is queued.
     */
    @Override
    public void viewTouched() {
        mHandler.removeCallbacks(mHidePressedState);
        showPressedState();
        mHandler.postDelayed(mHidePressedState, MusicPlayerActivity.PRESSED_STATE_HIDE_DELAY);
    }
    
    @Override
    protected void onAdVisibilityChanged(boolean vis) {
        super.onAdVisibilityChanged(vis);
        // The idle view is updated only when the ad is hidden or the pressed controls are down, so
        // an ad that appears while they are up does not cover them.
        if (!vis || !mIsPressedState) {
            if (mIdleView != null) {
                mIdleView.setVisibility(vis?View.VISIBLE:View.GONE);
            }
        }
    }
    
    protected void showPressedState() {
        mIsPressedState = true;
        // The visibility check avoids setting VISIBLE again on a view that already shows it.
        if (mPressedView != null && mPressedView.getVisibility() != View.VISIBLE) {
            mPressedView.setVisibility(View.VISIBLE);
        }
        if (mIdleView != null) {
            mIdleView.setVisibility(View.GONE);
        }
    }
    
    protected void hidePressedState() {
        // While progress is suspended, such as during a drag on the seek bar, hiding is put off by
        // restarting the timer instead.
        if (isProgressSuspended()) {
            viewTouched();
        } else { 
            mIsPressedState = false;
            if (mPressedView != null) {
                mPressedView.setVisibility(View.GONE);
            }
            // The idle view comes back only when ads are enabled and one is available; otherwise
            // both views stay hidden.
            if (isAdViewEnabled() && isAdAvailable()) {
                if (mIdleView != null) {
                    mIdleView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    private Menu mMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.motorola.cmp.R.menu.musicplayer_menu, menu);
        // Kept so status changes and the lyric listener can refresh item visibility between
        // openings of the menu.
        mMenu = menu;

        return true;
    }
    
    /**
     * Items that need a stored song follow isMediaStore and items that need metadata follow
     * hasMetaData; the later steps override those results for resync, maps and videos.
     */
    private void setMenuItemsEnabled(Menu menu, boolean hasMetaData, boolean isMediaStore) {
        int[] items_in_mediastore = {R.id.menu_add_playlist, R.id.menu_delete_song, R.id.menu_set_ringtone};
        int[] items_metadata_req = {R.id.menu_blip, R.id.menu_resync, R.id.menu_music_maps, R.id.menu_videos};
        MenuItem mi;
        
        for (int i = 0; i < items_in_mediastore.length; i++) {
            mi = menu.findItem(items_in_mediastore[i]);
            if (mi != null) {
                mi.setVisible(isMediaStore);
            }
        }
        for (int i = 0; i < items_metadata_req.length; i++) {
            mi = menu.findItem(items_metadata_req[i]);
            if (mi != null) {
                mi.setVisible(hasMetaData);
            }
        }
        MenuItem menuItemResync = menu.findItem(R.id.menu_resync);
        // Resync visibility is set again from the lyric view, replacing the metadata rule applied
        // in the loop above.
        menuItemResync.setVisible(getLyricView()!=null && getLyricView().hasLyrics());
        // When the config lacks support, maps and videos are both disabled and hidden whatever the
        // metadata says.
        if (!AppConfigSettings.supportsMaps()) {
            mi = menu.findItem(R.id.menu_music_maps);
            if (mi != null) {
                mi.setEnabled(false);
                mi.setVisible(false);
            }
        }
        if (!AppConfigSettings.supportsYouTube()) {
            mi = menu.findItem(R.id.menu_videos);
            if (mi != null) {
                mi.setEnabled(false);
                mi.setVisible(false);
            }
        }
    }
    
    /**
     * Derives the two flags from the stored status; nothing happens before the menu exists because
     * menu is null then.
     */
    private void invalidateOptionsMenu(Menu menu) {
        if (menu != null) {
            boolean hasMetaData = false;
            boolean inMediaStore = false;
            
            Song song = getStatus().getSong();
            // Metadata counts only with a non-blank artist other than "<unknown>" and a non-blank
            // title; an artist of "<unknown>" hides blip, resync, maps and videos.
            if (song != null && StringUtils.hasChars(song.artist) && !"<unknown>".equals(song.artist) && StringUtils.hasChars(song.title)) {
                hasMetaData = true;
            }
            
            // A song needs a positive song_id; a non-local type then counts as stored, while a
            // local one also needs its file to exist, so local id 12 whose file was removed hides
            // add, delete and ringtone.
            if (song != null && song.song_id > 0) {
                if (Song.isLocal(song.song_type)) {
                    if (!TextUtils.isEmpty(song.path)) {
                        File localFile = new File(song.path);
                        if (localFile.exists()) {
                            inMediaStore = true;
                        }
                    } 
                } else {
                    inMediaStore = true;
                }
            }
            
            setMenuItemsEnabled(menu, hasMetaData, inMediaStore);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        invalidateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        // The base class handles the item first and its result is ignored; this method returns
        // true for every item, handled or not.
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
        case R.id.menu_blip:
            blipSong();
            break;
        case R.id.menu_music_home:
            startActivity(new Intent(MusicPlayerActivity.this, HomeListActivity.class));
            break;
        case R.id.menu_videos:
            // Items that need the network run their work through the warning helper as a Runnable,
            // like the extra buttons in initLayout.
            DataModeWarningDialog.showWarningIfNeeded(MusicPlayerActivity.this, new Runnable() {

                @Override
                public void run() {
                    findVideos();
                }
            });
            break;
        case R.id.menu_music_maps:
            DataModeWarningDialog.showWarningIfNeeded(MusicPlayerActivity.this, new Runnable() {

                @Override
                public void run() {
                    loadMusicMaps();
                }
            });
            break;
        case R.id.menu_resync:
            DataModeWarningDialog.showWarningIfNeeded(MusicPlayerActivity.this, new Runnable() {

                @Override
                public void run() {
                    resyncSong();
                }
            });
            break;
        case R.id.menu_add_playlist:
            addSongPlaylist();
            break;
        case R.id.menu_settings:
            loadSettings();
            break;
        case R.id.menu_delete_song:
            deleteCurrentSong();
            break;
        case R.id.menu_set_ringtone:
            setAsRingtone();
            break;
        default:        
            break;
        }
        
        return true;
    }

    @Override
    public boolean isNoDataMode() {
        // No-data mode is the inverse of the song data setting stored through DataManager.
        return !DataManager.songDataEnabled(this);
    }

    @Override
    protected void deleteSong(Song song) {
        // The song is removed through MediaStoreUtils with the service proxy, which may be null if
        // called while unbound.
        MediaStoreUtils.removeFromStorage(this, mInterface, new int[] {song.song_id});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent lets the next onResume, which rebinds and calls
        // onMPDServiceConnected, act on a new URI or headset extra.
        setIntent(intent);
    }
    
    //
    // HELPER classes
    //
    private final SeekRunnable mForwardSeeker = new SeekRunnable(SeekRunnable.FORWARD);
    /**
     * One instance per direction, so removeCallbacks in onTouch and onPause can cancel each by
     * identity.
     */
    private final SeekRunnable mBackwardSeeker = new SeekRunnable(SeekRunnable.BACKWARDS);
    
    /**
     * Repeating seek step used while a skip button is held; each run steps 10 seconds and requeues
     * itself every 200 ms, about 50 seconds of seeking per second held.
     */
    private class SeekRunnable implements Runnable {
        public static final int BACKWARDS = 1;
        public static final int FORWARD = 0;
        
        public static final int SEEK_AMOUNT = 10000;
        public static final int LOOP_DELAY = 200;
        
        public final int direction;
        
        public SeekRunnable(int direction) {
            this.direction = direction;
        }
        
        @Override
        public void run() {
            
            // Each step counts as a touch so the pressed controls stay visible for the whole hold.
            viewTouched();
            
            try {
                if (direction == FORWARD) {
                    // Forward seeks only while the target is within the duration; from 65000 in a
                    // 70000 track the target 75000 overshoots, so with a positive duration it
                    // skips to the next song.
                    int seekTo = mInterface.getCurrentPosition() + SEEK_AMOUNT;
                    if (seekTo <= mInterface.getDuration()) {
                        mInterface.seekMs(seekTo);
                    } else if (mInterface.getDuration() > 0) {
                        mInterface.skipForward();
                    }
                } else if (direction == BACKWARDS) {
                    // Backward steps clamp at zero, so from 4000 the target -6000 becomes 0; this
                    // direction calls seek, not seekMs.
                    int seekTo = mInterface.getCurrentPosition() - SEEK_AMOUNT;
                    if (seekTo < 0) seekTo = 0;
                    mInterface.seek(seekTo);
                }
            } catch (Exception e) {
                Log.e(getString(com.motorola.cmp.R.string.app_name), "Error seeking in song", e);
            }
            
            // Reposting happens even after an exception, so the loop runs until a touch-up or
            // onPause removes it.
            mHandler.postDelayed(this, LOOP_DELAY);
            
        }
    }
}
