/*
 * Lets the user time the lyrics of one song against live playback from the PelvaZoMPD service.
 * onCreate reads the Song from the intent, hands it to a SyncLyricView, then starts and binds the
 * service. The view reports lyric status through a listener, which either closes the screen or
 * calls prepareSong to load the song, seek to zero and hold it paused. From then on the view
 * drives playback through the MediaController methods implemented here. The lyric status can
 * arrive before the binding completes, so prepareSong leaves a flag that onServiceConnected checks
 * to finish the preparation.
 */
package com.motorola.cmp.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.views.AbsLyricView;
import com.motorola.cmp.views.SyncLyricView;
import com.pelvazo.common.Log;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.Song;

/**
 * Implementing the view's MediaController lets the lyric view read the playback position and state
 * and start playback through this activity instead of talking to the service itself.
 */
public class LyricSyncActivity extends Activity implements SyncLyricView.MediaController {
    public static final String KEY_SONG = "song";

    private final Handler mHandler = new Handler();
    private SyncLyricView mLyricView;
    private Song mSong;
    /**
     * Null until onServiceConnected and again after a disconnect; every remote call below checks
     * it first and falls back to a default.
     */
    private IPelvaZoMPD mInterface;
    /**
     * True only when bindService returned true; onDestroy uses it to decide whether to unbind.
     */
    private boolean mBound = false;

    private Button mBtnPause;

    /**
     * Set when prepareSong runs before the service is connected, so the connection callback can
     * complete the deferred preparation.
     */
    private boolean mPrepareOnConnected = false;

    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(final ComponentName className, final IBinder service) {
            mInterface = IPelvaZoMPD.Stub.asInterface(service);

            if (mPrepareOnConnected) {
                prepareSong();
            }
        }

        public void onServiceDisconnected(final ComponentName name) {
            mInterface = null;
        }
    };

    /**
     * Any status other than 6 calls prepareSong, so the song is reloaded and held at its start on
     * every status change the view reports.
     */
    private final AbsLyricView.LyricStatusListener mLyricStatusListener = new AbsLyricView.LyricStatusListener() {

        @Override
        public void lyricStatusChanged(int status) {
            // Status 6: no lyrics available to sync
            if (status == 6) {
                Toast.makeText(getApplicationContext(), R.string.sync_missing_lyrics,
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                prepareSong();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MemoryLeaksManager.getInstance().monitorObject(this);

        setContentView(R.layout.lyric_sync_activity);

        mLyricView = (SyncLyricView) findViewById(R.id.lyric_view);
        mLyricView.registerLyricStatusListener(mLyricStatusListener);

        // The song extra is required; without it creation fails with IllegalArgumentException
        // before the service is started or bound.
        mSong = getIntent().getExtras().getParcelable(LyricSyncActivity.KEY_SONG);
        if (mSong == null) {
            throw new IllegalArgumentException("Must supply song");
        }
        mLyricView.setSong(mSong);
        mLyricView.setMediaController(this);

        mBtnPause = (Button) findViewById(R.id.button_pause);
        mBtnPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Presses do nothing until the service is connected.
                if (mInterface != null) {
                    try {
                        mInterface.togglePause();
                    } catch (RemoteException e) {
                        // Ignore
                    }
                    // The label is read back from isPlaying after the toggle: if the status was 0
                    // (playing), the toggle pauses, isPlaying returns false and the button reads
                    // continue.
                    if (isPlaying()) {
                        mBtnPause.setText(R.string.pause);
                    } else {
                        mBtnPause.setText(R.string._continue);
                    }
                }
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the mpd service before binding, so it keeps running
        // independently of the binding.
        final Intent mpdIntent = new Intent(this, PelvaZoMPD.class);
        startService(mpdIntent);

        // Bind to the mpd service.
        mBound = bindService(new Intent(this, PelvaZoMPD.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * OK closes the activity and drops the sync; Cancel has no listener, so it only dismisses the
     * dialog.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.discard)
                .setMessage(R.string.discard_sync_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onPause() {
        super.onPause();

        FlurryAgent.onEndSession(this);

        // Stops the lyric view whenever the screen leaves the foreground.
        mLyricView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBound) {
            // Unbinds whenever the bind succeeded, whether or not the service is connected now.
            mBound = false;
            unbindService(mConnection);
        }
    }

    /*
     * @see com.motorola.cmp.views.SyncLyricView.MediaController#getPosition()
     */
    @Override
    public long getPosition() {
        // Returns 0 when unbound or when the remote call fails, so the view then sees the start of
        // the song.
        long result = 0;
        try {
            if (mInterface != null) {
                result = mInterface.getCurrentPosition();
            }
        } catch (RemoteException e) {
            // Ignore
        }
        return result;
    }

    /*
     * @see com.motorola.cmp.views.SyncLyricView.MediaController#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        boolean result = false;
        try {
            if (mInterface != null) {
                // Playing means the status field equals 0; unbound or failing calls report not
                // playing.
                result = mInterface.getMPDStatus().status == 0;
            }
        } catch (RemoteException e) {
        }
        return result;
    }

    /*
     * @see com.motorola.cmp.views.SyncLyricView.MediaController#startPlaying()
     */
    @Override
    public void startPlaying() {
        // The pause button becomes enabled once the view asks for playback.
        mBtnPause.setEnabled(true);

        // Toggles only when the status is not 0, so a call while already playing leaves playback
        // running.
        try {
            // Start the play back
            if (mInterface != null && mInterface.getMPDStatus().status != 0) {
                // force resume, in case already paused
                mInterface.togglePause();
            }
        } catch (RemoteException e) {
        }
    }

    /*
     * @see com.motorola.cmp.views.SyncLyricView.MediaController#onSyncFinished()
     */
    @Override
    public void onSyncFinished() {
        finish();
    }

    /**
     * Loads the song into the service and parks it at position 0 in a paused state, or defers all
     * of this until the service connects.
     */
    private void prepareSong() {
        if (mInterface == null) {
            mPrepareOnConnected = true;
        } else {
            try {
                final MPDStatus status = mInterface.getMPDStatus();
                // Replaces the queue only when the service is on a different song, so re-preparing
                // the same song keeps the current queue.
                if (!mSong.equals(status.getSong())) {
                    // Send data to Service
                    mInterface.startPlayingSongs(new Song[] { mSong }, 0);
                }
                // Seeks to the start even when the song was already loaded.
                mInterface.seek(0);
                // Hold at the start until syncing begins
                if (mInterface.getMPDStatus().status == 0) {
                    mInterface.togglePause();
                }

            } catch (RemoteException e) {
                // Remote failures are only logged, tagged with the app name, and leave playback as
                // it was.
                Log.e(getString(R.string.app_name), e.toString());
            }
        }
    }
}
