/*
 * Runs the car-dock radio screen, where up to four preset toggle buttons map to the first four
 * favorite stations loaded in onCreate. Pressing a preset selects it, shows its name, streams it
 * through the remote interface and records it with ShoutCastData.addStation. Requests made before
 * the interface connects are queued in mRunOnConnect. mStationSelected holds the current preset
 * index, or -1 for none, and mStationJustSelected lets buffering display the chosen station's name
 * until status 0 arrives. The play/stop button stops the stream and closes the screen, or when
 * already stopped passes the stored index back to setStation.
 */
package com.motorola.cmp.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.R;
import com.motorola.cmp.radio.shoutcast.ShoutCastData;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.Log;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.ShoutCastStation;

public class CarDockShoutcastPlayerActivity extends AbsCarDockMusicPlayer {
    /**
     * Number of presets; indices 0 to 3 address both mPresetButtons and mStations.
     */
    private static final int STATION_BUTTONS = 4;

    private ShoutCastStation[] mStations;
    private ToggleButton[] mPresetButtons;
    /**
     * Set once play/stop has stopped the stream, so the next press takes the restart path.
     */
    private boolean mStopped = false;
    private Activity mContext;
    /**
     * -1 means no preset is selected; setStation only starts playback when the requested index
     * differs from this value.
     */
    private int mStationSelected = -1;
    /**
     * True from a station pick until status 0 arrives; while set, buffering shows the selected
     * station's name.
     */
    private boolean mStationJustSelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PelvaZo", "CarDockShoutcastPlayerActivity onCreate");
        mContext = this;
        // Sets the accepted mode for this screen; the local music screen uses 1. The favorites
        // loaded next may be null, and both initUI and onResume handle that case.
        mAcceptedMode = 2;

        //check favorite shoutcast station
        mStations = ShoutCastData.getFavorites(this);
    }
    
    @Override
    protected void setContentViewBasedOnNightMode(boolean nightModeIsActive) {
        if(nightModeIsActive) {
            setContentView(R.layout.now_playing_shoutcast_car_dock_night);
        } else {
            setContentView(R.layout.now_playing_shoutcast_car_dock);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d("PelvaZo", "CarDockShoutcastPlayerActivity onPostCreate");
    }

    private void playRadio(int id, boolean ignoreAlreadyPlaying) {
        // id must be a valid index into mStations; the station is started first and then added
        // through ShoutCastData.addStation.
        startPlayingShoutCast(mStations[id], ignoreAlreadyPlaying);
        ShoutCastData.addStation(this, mStations[id], false, true);
    }    
    
    private void startPlayingShoutCast(final ShoutCastStation station, final boolean ignoreAlreadyPlaying) {

        Log.v("PelvaZo", "Attempting to play: " + station);

        // When not connected, the call is queued with its arguments and retried after connection.
        if (mInterface == null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    startPlayingShoutCast(station, ignoreAlreadyPlaying);
                }
            };
            mRunOnConnect.add(r);
        } else {
            try { 
                if (!ignoreAlreadyPlaying) {
                    MPDStatus status = mInterface.getMPDStatus();
                    if (isMPDStatusActive()) {
                        Log.d("PelvaZo", "Radio already playing, ignore restart. Status: " + status.status + " mode: " + status.mode);
                        return;
                    }
                }
                
                // Whatever is playing is stopped before the station starts.
                mInterface.stop();
                mInterface.startPlayingShoutCast(station);
            } catch (RemoteException e) {
                Log.e(getString(R.string.app_name), e.toString());
            }
        }
    }
    
    @Override
    protected void initUI() {
	    Log.d("PelvaZo", "initUI");
	    ImageButton backButton = (ImageButton) findViewById(R.id.BackImageButton);
	    backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
	    });

	    ImageButton playPauseButton = (ImageButton) findViewById(R.id.PlayStopImageButton);
	    playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field into a local for the null check, so presses before connection do
                // nothing.
                IPelvaZoMPD mInterface = CarDockShoutcastPlayerActivity.this.mInterface;
                try {
                    if (mInterface != null) {
                        if (CarDockShoutcastPlayerActivity.this.mStopped) {
                            CarDockShoutcastPlayerActivity.this.setStation(mStationSelected, true);
                            CarDockShoutcastPlayerActivity.this.mStopped = false;
                        } else {
                            CarDockShoutcastPlayerActivity.this.mInterface.stop();
                            CarDockShoutcastPlayerActivity.this.mStopped = true;
                            // Stopping also closes the screen.
                            finish();
                        }
                    }
                } catch (RemoteException e) {
                    //TODO: Log error
                }
            }
        });

        mPresetButtons = new ToggleButton[STATION_BUTTONS];
        
        mPresetButtons[0] =
                (ToggleButton) findViewById(R.id.Preset1ToggleButton);
        mPresetButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStation(0, true);
            }
        });

        // A preset is enabled only when the favorites array has an entry at its index. For
        // example, two favorites enable presets 0 and 1 and leave 2 and 3 disabled with their
        // labels untouched.
        boolean enabled = (mStations != null && mStations.length > 0);
        mPresetButtons[0].setEnabled(enabled);
        if (enabled) {
            TextView tmp = (TextView) findViewById(R.id.Preset1TextView);
            tmp.setText(mStations[0].name);
        }
        
        mPresetButtons[1] =
                (ToggleButton) findViewById(R.id.Preset2ToggleButton);
        mPresetButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStation(1, true);
            }
        });

        enabled = (mStations != null && 1 < mStations.length);
        mPresetButtons[1].setEnabled(enabled);
        if (enabled) {
            TextView tmp = (TextView) findViewById(R.id.Preset2TextView);
            tmp.setText(mStations[1].name);
        }
        
        mPresetButtons[2] =
                (ToggleButton) findViewById(R.id.Preset3ToggleButton);
        mPresetButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStation(2, true);
            }
        });
        
        enabled = (mStations != null && 2 < mStations.length);
        mPresetButtons[2].setEnabled(enabled);
        if (enabled) {
            TextView tmp = (TextView) findViewById(R.id.Preset3TextView);
            tmp.setText(mStations[2].name);
        }
        
        mPresetButtons[3] =
                (ToggleButton) findViewById(R.id.Preset4ToggleButton);
        mPresetButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStation(3, true);
            }
        });
        
        enabled = (mStations != null && 3 < mStations.length);
        mPresetButtons[3].setEnabled(enabled);
        if (enabled) {
            TextView tmp = (TextView) findViewById(R.id.Preset4TextView);
            tmp.setText(mStations[3].name);
        }
    }
    
    private void setStation(int station, boolean ignoreAlreadyPlaying) {        
        // A negative index or the already selected index skips playback, but the checked state is
        // synced in every case, so only the requested preset stays checked, or none for -1.
        if ((station != mStationSelected) && (station >= 0)) {
            changePlayingDetailsVisibility(View.VISIBLE);             //Start playing, show song details first
            mStationJustSelected = true;
            mArtistTextView.setText(mStations[station].name);
            mSongTextView.setText("");
            playRadio(station, ignoreAlreadyPlaying);
            mStationSelected = station;
        }
        setCheckedStationButton(station);
    }
    
    private void setCheckedStationButton(int station) {
        for (int ii = 0; ii < STATION_BUTTONS; ii++) {
            mPresetButtons[ii].setChecked(station == ii);
        }
    }
    
    @Override
    protected boolean isStatusAcceptable(MPDStatus status)
    {
        // A null status counts as acceptable; otherwise isModeAcceptable decides.
        if (status != null)
            return isModeAcceptable(status, true);
        return true; //Don't assume error or no service    
    }
    
    /**
     * Invoked after status change is detected; caches the new status and updates the UI.
     */
    @Override
    protected void onMPDStatusChanged(MPDStatus status)
    {
        Log.d("PelvaZo", "CarDockShoutcastPlayerActivity onStatusChanged, status:" + status.status);
        setMPDStatus(status);
        // Codes 1 to 4 are ignored, and 0 clears mStationJustSelected and updates the label; any
        // code not listed closes the screen.
        switch (status.status) {
            case 0:
                mStationJustSelected = false;
                setupLabel(status.getSong());
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            case 6:
                // The check on mStationSelected keeps the array index valid before the station
                // name is read.
                if (mStationJustSelected && mStationSelected >= 0) {
                    showBufferingProgress(status, mStations[mStationSelected].name);
                } else {
                    showBufferingProgress(status);
                }
                break;
            case 5:
                Toast.makeText(this, R.string.no_sdcard_found, Toast.LENGTH_LONG).show();
                break;
            case 9:
                handleCommunicationsError();
                break;
            default: {
                finish();
            }
        }
    }
    
    @Override
    protected void handleCommunicationsError() {
        // Clearing the selection first means setStation(-1) plays nothing and only unchecks every
        // preset.
        mStationSelected = -1;
        setStation(-1, false);
        Toast.makeText(mContext, R.string.error_playing_stream, Toast.LENGTH_SHORT).show();
    };
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        //Stop when airplane mode is enabled
        if (AndroidUtils.isAirplaneModeEnabled(this))
        {
            Log.v("PelvaZo", "exit activity, airplane mode is enabled");
            finish();
        }
        
        //Display a message if there are no favorites
        if (mStations == null)
        {
            TextView emptyFavoritesTextView = 
                    (TextView) findViewById(R.id.EmptyShoutcastPresetsTextView);
            emptyFavoritesTextView.setVisibility(View.VISIBLE);
            changePlayingDetailsVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        FlurryAgent.onEvent("car dock shoutcast player stop");
        super.onStop();
    }
    
    @Override
    protected void onStart()
    {
        FlurryAgent.onEvent("car dock shoutcast player start");
        super.onStart();
    }
    
    @Override
    protected void onMPDServiceConnected()
    {
        super.onMPDServiceConnected();
        // Replays the cached status after connecting, so the screen reflects a state that existed
        // before binding.
        onMPDStatusChanged(mStatus);
    }
}
