/*
 * Runs the car-dock now-playing screen for local music, sending button actions to a remote player
 * interface and queuing work in mRunOnConnect whenever that interface is not yet connected. Clicks
 * reach the interface through runOnInterface or startPlayingMusic. Long presses on the skip
 * buttons post a SeekRunnable on mHandler that repeats until the finger lifts or the activity
 * pauses. While resumed with an acceptable status, mUpdateProgress polls duration and position
 * into setPosition. Status changes arrive in onMPDStatusChanged, which caches the status and then
 * updates labels, shows buffering or handles errors according to the status code.
 */
package com.motorola.cmp.player;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.dialog.ExternalDiskErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.media.MPDStatus;

/**
 * Activity shown when music is being played on car dock.
 */
public class CarDockMusicPlayerActivity extends AbsCarDockMusicPlayer {
    /**
     * Period of the progress poll: 250 ms gives four setPosition updates per second.
     */
    private static final int REFRESH_DELAY = 250; // milliseconds
    
    /** Repeat toggle button. */
    private ToggleButton mRepeatButton;
    
    protected ProgressBar mBufferingIndeterminteProgressBar;

    /**
     * Gate for the self-reposting progress loop; once stopUpdateThread clears it, the next run of
     * mUpdateProgress does not schedule itself again.
     */
    private boolean mThreadRunning = false;
    
    /**
     * Updates progress once, then reposts itself every REFRESH_DELAY ms for as long as
     * mThreadRunning is true, so a single post keeps the loop alive until the flag is cleared or
     * the callback is removed.
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            dispatchProgressUpdate();
            if (mThreadRunning) {
                mHandler.postDelayed(this, REFRESH_DELAY);
            }
        }
    };

    /**
     * Each seeker is a single reused instance, so removeCallbacks in the touch listeners and
     * onPause can cancel exactly the pending repeat.
     */
    private final SeekRunnable mForwardSeeker = new SeekRunnable(SeekRunnable.FORWARD);
    
    private final SeekRunnable mBackwardSeeker = new SeekRunnable(SeekRunnable.BACKWARDS);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.d("PelvaZo", "CarDockMusicPlayerActivity onCreate");
    	
    	// When storage or songs are missing the screen closes; isSDCardAvailable has already shown
    	// the matching toast.
    	if (!isSDCardAvailable()) {
    	    finish();
    	}
    	// Sets the accepted mode for this screen; the radio screen sets 2 instead.
    	mAcceptedMode = 1;
    }

    @Override
    protected void setContentViewBasedOnNightMode(boolean nightModeIsActive) {
        if(nightModeIsActive) {
            setContentView(R.layout.now_playing_local_car_dock_night);
        } else {
            setContentView(R.layout.now_playing_local_car_dock);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Resumes a paused player only when the current status is acceptable for this screen.
        if (isStatusAcceptable()) {
            startPlayingIfPaused();
        }
        Log.d("Pelvazo", "CarDockPlayer onPostCreate mArtistTextView = " + mArtistTextView.getText().toString());
    }
    
    /**
     * Wires the controls. Back finishes the activity, and shuffle always starts random playback.
     * Play/pause toggles pause for status 0 or 1, and for any other status or none it starts
     * random playback. The back, repeat, shuffle and play/pause views are used without a null
     * check, so every layout must contain them, while the skip buttons are optional.
     */
    @Override
    protected void initUI() {
	    ImageButton backButton = (ImageButton) findViewById(R.id.BackImageButton);
	    backButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	    });

	    mRepeatButton = (ToggleButton) findViewById(R.id.RepeatToggleButton);

	    ImageButton shuffleAllButton = 
	                       (ImageButton) findViewById(R.id.ShuffleAllImageButton);
	    
	    shuffleAllButton.setOnClickListener(
	        new View.OnClickListener() {
	            @Override
	                public void onClick(View v) {
	                // Passing true forces a restart even when something is already active.
	                startRandomPlayingMusic(true);
	            }
	        });
	    
	    ImageButton skipBack = (ImageButton) findViewById(R.id.SkipBackwardImageButton);
	    
	    if (skipBack != null) {
	        // Starts the repeated backward seek; returning true consumes the long press so the
	        // click listener does not also skip the track.
	        skipBack.setOnLongClickListener(new View.OnLongClickListener(){
	            @Override
	            public boolean onLongClick(View v) {
	                mHandler.post(mBackwardSeeker);
	                return true;
	            }
	        });
	        
	        skipBack.setOnClickListener(
	                new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        //Make sure that interface is available
	                        runOnInterface(new Runnable(){
	                            @Override
	                            public void run() {
	                                try {
	                                    mInterface.skipBack();
	                                } catch (RemoteException e) {
	                                    Log.e("PelvaZo", "RemoteException in skipBackward click", e);
	                                }
	                            }
	                        });
	                    }
	            });
	        
	        // Cancels the pending seek when the finger lifts; returning false lets the view keep
	        // handling the touch so click and long-click still fire.
	        skipBack.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mHandler.removeCallbacks(mBackwardSeeker);
                    }
                    return false;
                }
            });
	    }
	    
	    ImageButton skipForward = 
	                           (ImageButton) findViewById(R.id.SkipForwardImageButton);
	    
	    if (skipForward != null) {
	    
    	        // Same pattern as the backward button: the long press starts repeated forward
    	        // seeking and consumes the event so no track skip follows.
    	        skipForward.setOnLongClickListener(new View.OnLongClickListener() { 
    	            @Override
    	            public boolean onLongClick(View v) {
    	                mHandler.post(mForwardSeeker);
                        Log.d("PelvaZo on touch",
                                "post mForwardSeeker");
    	                return true;
    	            }
    	        });
    	            
            skipForward.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Make sure that interface is available
                                runOnInterface(new Runnable(){
                                    @Override
                                    public void run() {
                                        try {
                                            mInterface.skipForward();
                                        } catch (RemoteException e) {
                                            Log.e("PelvaZo", "RemoteException in skipForward click", e);
                                        }
                                    }
                                });
                            }
                        });

            skipForward.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mHandler.removeCallbacks(mForwardSeeker);
                    }
                    return false;
                }
            });
	    }

	    ImageButton playPauseButton = 
	                      (ImageButton) findViewById(R.id.PlayPauseImageButton);
	    
	    playPauseButton.setOnClickListener(
                                         new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // peekStatus is read statically rather than through mInterface, so the
                    // decision can be made before the service connects; a null status falls to the
                    // random-start branch.
                    MPDStatus status = PelvaZoMPD.peekStatus();
                    if (status != null && (status.status == 1 ||
                                           status.status == 0)) {
                        runOnInterface(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mInterface.togglePause();
                                } catch (RemoteException e) {
                                    Log.e("PelvaZo", "RemoteException in PlayPause click", e);
                                }
                            }
                        });
                    } else {
                        startRandomPlayingMusic(true);
                    }
                }
            });	    
    }
    
    /**
     * Checks if SDCard is available.
     * @return true if SDCard is available, false otherwise
     */
    private boolean isSDCardAvailable() {
        // Returns true only when storage is present and the media store reports at least one song;
        // each false path shows its own toast for busy storage, missing storage or no songs.
        if (!AndroidUtils.hasStorage(false)) {
            if (AndroidUtils.isStorageBusy()) {
                Toast.makeText(this, R.string.sdcard_is_busy,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.no_sdcard_found,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (MediaStoreUtils.getSongCount(this) > 0) {
            return true;
        } else {
            Toast.makeText(this, R.string.no_music_found,
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }
    
    /**
    * Initiates playing of music.
    */
   private void startRandomPlayingMusic(boolean ignoreAlreadyPlaying) {
       // Passes zero for every id and position, no filter and random set to true.
       startPlayingMusic(0, 0, 0, true, null, 0, 0, ignoreAlreadyPlaying);
   }

    /**
     * Initiates playing of music. Complete signature.
     */
    public synchronized void startPlayingMusic(final int artist_id, final int album_id,
            final int playlist_id, final boolean random, final String filter, final int start_pos,
            final int start_id, final boolean ignoreAlreadyPlaying) {

        // Without a connected interface the whole call is captured with its arguments and queued
        // in mRunOnConnect, so it reruns unchanged once the connection exists.
        if (mInterface == null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    startPlayingMusic(artist_id, album_id, playlist_id, random, filter, start_pos,
                            start_id, ignoreAlreadyPlaying);
                }
            };
            mRunOnConnect.add(r);
        } else {
            try {
                changePlayingDetailsVisibility(View.VISIBLE);             //Start playing, show song details first
                 
                // Unless a restart is forced, an active status turns the call into a no-op after
                // the song details have already been made visible.
                if (!ignoreAlreadyPlaying) {
                    MPDStatus status = mInterface.getMPDStatus();
                    if (isMPDStatusActive()) {
                        Log.d("PelvaZo", "Music already playing, ignore restart. Status: " + status.status + " mode: " + status.mode);
                        return;
                    }
                }

                // Playback that this screen does not accept is stopped before starting its own;
                // any failure in stop is swallowed so the start still goes ahead.
                if (!isStatusAcceptable() && isMPDStatusActive()) { //Stop whatever is playing first
                    try {
                        mInterface.stop();
                    } catch (Exception e) {
                        //Keep calm and carry on
                    }
                }

                boolean ok = mInterface.startPlaying(artist_id, album_id, playlist_id, random,
                        filter, start_pos, start_id, 1);
                // A false result from the service shows an error dialog with the sd_error text.
                if (!ok)
                {
                    MessageDialog.showOk(new ExternalDiskErrorDialog(this),
                            getString(R.string.sd_error));
                }
                
            } catch (RemoteException e) {
                Log.e(getString(R.string.app_name), e.toString());
            }
        }
    }
    
    /**
     * Toggles pause only when the peeked status is 1; when not yet connected it queues itself, and
     * the queued call rechecks the status, so nothing happens if the status changed in the
     * meantime.
     */
    private void startPlayingIfPaused() {
        MPDStatus status = PelvaZoMPD.peekStatus();
        
        if (status != null && status.status == 1) {

            if (mInterface == null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        startPlayingIfPaused();
                    }
                };
                mRunOnConnect.add(r);
            } else {
                try {
                    mInterface.togglePause();
                } catch (RemoteException e) {
                    Log.e(getString(R.string.app_name), e.toString());
                }
            }
        }
    }
    
    /**
     * Wait until interface is available and run supplied runnable
     */
    private void runOnInterface(Runnable runnable)  {
        // Queued runnables run later from mRunOnConnect; otherwise the runnable runs synchronously
        // on the calling thread.
        if (mInterface == null) {
            mRunOnConnect.add(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Invoked after status change is detected; caches the new status and updates the UI.
     */
    @Override
    protected void onMPDStatusChanged(MPDStatus status) {
        Log.d("PelvaZo", "CarDockMusicPlayerActivity onStatusChanged, status:" + status.status);
        setMPDStatus(status);
        // Only status 0, and status 3 with repeat checked, fall through to setupLabel; for 3 with
        // repeat, random playback is restarted first, and every other code returns after its own
        // handling.
        switch (status.status) {
            case 0:
                break;
            case 3:
                if (mRepeatButton.isChecked()) {
                    startRandomPlayingMusic(true);
                    break;
                }
                return;
            case 5:
                Toast.makeText(this, R.string.no_sdcard_found, Toast.LENGTH_LONG).show();
                return;
            case 6:
                showBufferingProgress(status);
                return;
            case 9:
                handleCommunicationsError();
                return;
            default:
                return;
        }
        setupLabel(status.getSong());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the progress loop and cancels both seekers so no seek keeps repeating while the
        // screen is in the background.
        stopUpdateThread();
        mHandler.removeCallbacks(mForwardSeeker);
        mHandler.removeCallbacks(mBackwardSeeker);
    }
    
    private void startUpdateThread() {
        mThreadRunning = true;
        // Removing before posting keeps at most one mUpdateProgress queued, even when onResume
        // runs while the loop is still live.
        mHandler.removeCallbacks(mUpdateProgress);
        mHandler.post(mUpdateProgress);
    }
    
    private void stopUpdateThread() {
        mThreadRunning = false;
        // Clearing the flag alone would let one already-queued run fire; removing the callback
        // drops it at once.
        mHandler.removeCallbacks(mUpdateProgress);
    }

    @Override
    protected void onStop()
    {
        FlurryAgent.onEvent("car dock music player stop");
        super.onStop();
    }
    
    @Override
    protected void onStart()
    {
        FlurryAgent.onEvent("car dock music player start");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Pelvazo", "CarDockPlayer onResume mArtistTextView = " + mArtistTextView.getText().toString());
        // Refreshes the song details, then starts the progress loop only when the status is
        // acceptable.
        updateSongDetails();
        if (isStatusAcceptable()) {
            startUpdateThread();
        }
        Log.d("Pelvazo", "CarDockPlayer onResume2 mArtistTextView = " + mArtistTextView.getText().toString());
    }
    
    @Override
    protected boolean isStatusAcceptable(MPDStatus status)
    {
        // A null status counts as acceptable, status 5 is rejected outright, and every other code
        // is judged by isModeAcceptable.
        if (status == null)
            return true; //Don't assume no service
        else if (status.status == 5)
            return false;
        return isModeAcceptable(status, true);
    }
    
    
    /**
     * Seek directly to position specified.
     * @param pos New position in milliseconds
     */
    public void seekToPosition(long pos, boolean pause) {

        // Does nothing until bound and connected. The long is narrowed to int, so a position of
        // 90000 is sent as seekMs(90000). When pause is set and the cached status is 0, the seek
        // is followed by togglePause.
        if (mIsBinded && mInterface != null) {
            try {
                mInterface.seekMs((int) pos);
                if (pause && mStatus.status == 0) {
                    mInterface.togglePause();
                }
            } catch (RemoteException e) {
                Log.e("PelvaZo", "Exception seeking", e);
            }
        }
    }
    
    protected void dispatchProgressUpdate() {
        
        try {
            // Any exception, remote or not, is only logged so the repeating loop keeps running.
            if (mIsBinded && mInterface != null) {
                setPosition(mInterface.getDuration(), mInterface.getCurrentPosition());
            }
        } catch (Exception e) {
            Log.e("PelvaZo", "Exception updating progress", e);
        }
    }
    
    @Override
    protected void handleCommunicationsError() {
        // Shows an error toast and closes the screen.
        Toast.makeText(this, R.string.error_playing_songs, Toast.LENGTH_SHORT).show();
        finish();
    }
    
    /**
     * Class responsible for constant seeking.
     */
    private class SeekRunnable implements Runnable {
        /**
         * Step per repeat: 10 000 ms each LOOP_DELAY of 200 ms.
         */
        public static final int SEEK_AMOUNT = 10 * 1000; //10 seconds
        public static final int LOOP_DELAY = 200; //milliseconds
        public static final int BACKWARDS = 1;
        public static final int FORWARD = 0;
        
        public final int direction;

        public SeekRunnable(int direction) {
            this.direction = direction;
        }

        /**
         * Moving forward, a position of 30 000 seeks to 40 000. A position of 50 000 with a
         * duration of 55 000 gives 60 000, which is past the end, so the player skips to the next
         * track when the duration is above zero. Moving backward, the value is clamped at zero, so
         * 4 000 gives -6 000 and then 0. The runnable reposts itself every LOOP_DELAY even after
         * an exception, so only removeCallbacks ends it.
         */
        @Override
        public void run() {

            try {
                if (direction == FORWARD) {
                    int seekTo = mInterface.getCurrentPosition() + SEEK_AMOUNT;
                    if (seekTo <= mInterface.getDuration()) {
                        mInterface.seekMs(seekTo);
                    } else if (mInterface.getDuration() > 0) {
                        mInterface.skipForward();
                    }
                } else if (direction == BACKWARDS) {
                    int seekTo = mInterface.getCurrentPosition() - SEEK_AMOUNT;
                    if (seekTo < 0) {
                        seekTo = 0;
                    }
                    mInterface.seek(seekTo);
                }
            } catch (Exception e) {
                Log.e(getString(R.string.app_name), "Error seeking in song", e);
            }
            
            //Keep updating listener
            mHandler.postDelayed(this, LOOP_DELAY);
        }
        
    };

}
