/*
 * Drives an FM radio screen that shows either a gallery of preset stations or a scrollable tuning
 * dial, and controls a bound radio service. UI actions wrap remote calls in FMCommand objects and
 * post them to a background looper thread, which runs them and stores each outcome as a
 * CommandResult in a shared synchronized list. A polling runnable on the UI thread checks that
 * list every 100 ms, forwards one finished result per pass to a UI handler, and refreshes the mute
 * button from the service's event history. Headset and airplane-mode broadcasts decide whether the
 * service may be started, bound, or the screen closed.
 */
package com.motorola.cmp.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.motorola.cmp.HomeListActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.EmptyAdapter;
import com.motorola.cmp.adapters.FMPresetsCardAdapter;
import com.motorola.cmp.adapters.FMPresetsDialogAdapter;
import com.motorola.cmp.adapters.FMPresetsDialogListAdapter;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.model.FMStation;
import com.motorola.cmp.fm.FMPresets;
import com.motorola.cmp.fm.FMRegion;
import com.motorola.cmp.fm.FMSettings;
import com.motorola.cmp.fm.FMUtils;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.service.fm.FMControllerService;
import com.motorola.cmp.service.fm.IFMControllerService;
import com.motorola.cmp.service.fm.IOnErrorListener;
import com.motorola.cmp.service.fm.IOnRdsChangeListener;
import com.motorola.cmp.views.VolumePanel;
import com.motorola.cmp.views.fm.PresetsGallery;
import com.motorola.cmp.views.fm.ScrollableDialView;
import com.motorola.cmp.views.fm.ScrollableDialView.OnTuneChangedListener;
import com.motorola.cmp.views.fm.SmallAnalogDial;
import com.motorola.cmp.views.fm.TunedStationView;
import com.pelvazo.common.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Binds to the radio service on resume and unbinds on pause, so every path that touches
 * mRadioControllerService checks it for null or checks mFmServiceBound first.
 */
public class FMPlayerActivity extends Activity
{
	/**
	 * Request code passed when the settings screen is opened from the options menu.
	 */
	private static final int REQUEST_SETTINGS   = 1;
	/**
	 * Mode values are stored in mMode, saved under KEY_UI_MODE, and also sent to the service
	 * through setUiMode.
	 */
	public static final int MODE_PRESETS        = 1;
	public static final int MODE_TUNING         = 2;
	private PresetsGallery mGallery;
	private int mMode = MODE_PRESETS;
	
	private View mTuneContainer;
    private boolean mIsMuted = false;
    /**
     * Set when a seek is posted and cleared when its result is handled or its remote call fails,
     * so repeated seek presses do nothing in between.
     */
    private boolean mAlreadySeeking = false; 
	private boolean mFmServiceBound = false;
	/**
	 * Read by the dial's grow-in animation listener: while seeking, the tuned-station card stays
	 * hidden when the animation ends.
	 */
	private boolean mTuneModeSeeking = false;
	/**
	 * Shown when the service connects with the radio off, and dismissed once the
	 * UPDATE_STATION_FROM_SERVICE result reaches mUiHandler.
	 */
	private ProgressDialog mPd;
	/**
	 * Current station; written on the UI thread, on the command thread inside runCommands, and by
	 * RDS callbacks on binder threads.
	 */
	private FMStation mStation;
	private ScrollableDialView mTuneDial;
	private TunedStationView mTunedCard;

	private IFMControllerService mRadioControllerService;
	private FMSettings mSettings;
	private FMPresets mPresets;
	private Animation mAnim_small_out;
	private Animation mAnim_large_in;
	private Animation mAnim_fade_in;
	private Animation mAnim_fade_out;
	private SmallAnalogDial mSmallDial;
	/**
	 * Created on the background thread started in startCommandThread, so it stays null until that
	 * thread has run.
	 */
	private FMCommandHandler mCmdHandler;

	private AlertDialog mWarningDialog;

	private static final String KEY_UI_MODE = "uimode";

	private VolumePanel mVolumePanel = null;

	/**
	 * Volume sent to the service; loaded from preferences with a default of 5 and kept between 0
	 * and 15 by the volume keys.
	 */
	private int mVol_level;
	private int mVol_step = 1;
	
	/**
	 * Shared between the command thread, which adds and completes results, and the UI-thread
	 * poller, which forwards and removes them.
	 */
	private List<CommandResult> mResultQueue;
	private ImageView mMuteButton;

        @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fm_player);
        // On first use no region is saved, so one is chosen from the device location and stored
        // before any frequency math runs.
        if (!FMRegion.isRegionSet(this))
        {
        	int region = FMRegion.getRegionIndexByLocation(this);
        	FMRegion.saveCurrentRegion(this, region, 0);
        }
        // A non-null value means the activity is being rebuilt after a configuration change and
        // inherits the results still in flight.
        mResultQueue = (List<CommandResult>)getLastNonConfigurationInstance();
        // when not rebuilding from a config change, initialize the list
		if (mResultQueue == null)
		{
			// Wrapped as synchronized because two threads modify it; mServiceWatcher also locks on
			// it while iterating.
			mResultQueue = Collections.synchronizedList(new ArrayList<CommandResult>());
		}
		mSmallDial = (SmallAnalogDial) findViewById(R.id.dial_small);
		// Placeholder frequency shown until restoreStation or a service result supplies a real
		// one.
		mSmallDial.setCurrentFreq(100000);
		mGallery = (PresetsGallery) findViewById(R.id.presets);
		mGallery.setOnItemSelectedListener(mPresetSelected);
		
		mAnim_small_out = AnimationUtils.loadAnimation(this, R.anim.fm_small_out);
		mAnim_large_in = AnimationUtils.loadAnimation(this, R.anim.fm_large_in);
		mAnim_fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mAnim_fade_out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		
		mPresets = FMPresets.getInstance(this);
		mSettings = FMSettings.getDefaultInstance(this);
		
		mVolumePanel = new VolumePanel(this);
		
        
		// The saved volume is applied to the service by the first command posted from
		// initUiAndService.
		mVol_level = getSharedPreferences("PelvaZoPrefsFile", 0).getInt("fm_audio_volume", 5);
		
		mPd = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while the radio is powering up.
		mPd.setCancelable(false);
		mPd.setMessage(getString(R.string.starting_up_fm));
		
		mGallery.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
		        // Inflate the menu from xml.
		    	MenuInflater inflater = getMenuInflater();
		        inflater.inflate(R.menu.clear_preset_only_menu, menu);
			}
		});
		
		findViewById(R.id.touch_switch_mode).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// The tap switches to tuning mode without the seeking flag, so the tuned card
				// appears when the dial animation ends.
				initTuneMode(false);
			}});
		
		findViewById(R.id.button_seek_minus).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// false seeks down and true seeks up; seek also forces tuning mode.
				seek(false);
			}});
		
		findViewById(R.id.button_seek_plus).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				seek(true);
			}});

        mMuteButton = (ImageView) findViewById(R.id.fm_on_off);
		mMuteButton.setOnClickListener(new OnClickListener()  
		{
				public void onClick(View v) {
					toggleMute();                      
				}
			});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When configured to block playback during calls, a non-idle call state closes the screen
		// before any thread, receiver or binding is set up.
		if (AppConfigSettings.disablePlaybackStartDuringCall())
        {
	        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        if (tmgr.getCallState() != TelephonyManager.CALL_STATE_IDLE)
	        {
	        	Toast.makeText(this, R.string.sc_incall_error, Toast.LENGTH_LONG).show();
	
	        	finish();
	        	return;
	        }
        }
		// Idempotent: the command thread survives pause and resume and is only created once per
		// activity.
		startCommandThread();
		// start receiving command results
		startPollingForResults();
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Unregistered in onPause; registration happens only when onResume gets past the call
        // check.
        registerReceiver(mHeadsetAndAirplandeModeReceiver, filter);
        // The service is started and bound only when airplane mode is off and a wired headset is
        // present; otherwise a warning dialog waits for the broadcast receiver to start it later.
        if (AndroidUtils.isAirplaneModeEnabled(this))
		{
        	showWarningDiag(R.string.airplane_mode_enabled, R.string.fm_airplane_mode);
		} 
		else if (!isWiredHeadsetOn())
		{
			showWarningDiag(R.string.headphones_required, R.string.fm_headphones_required);
		} 
		else 
		{
			Intent i = new Intent(this, FMControllerService.class);
			startService(i);
			bindService(i, mRadioConnection, Context.BIND_AUTO_CREATE);
		}
		// Mode must be restored before the station, because updateStationUI decides what to
		// refresh by reading mMode.
		restoreMode();
		restoreStation();
		
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// Throws IllegalArgumentException when onResume returned early on the call check and
			// never registered the receiver; that case is ignored.
			unregisterReceiver(mHeadsetAndAirplandeModeReceiver);
		} catch (IllegalArgumentException e)
		{
		}
		saveUiState();
		if (mRadioControllerService != null)
		{
			try
			{
				// Detaching the callbacks stops the service from calling into this activity while
				// it is paused.
				mRadioControllerService.setOnErrorListener(null);
				mRadioControllerService.setOnRdsChangeListener(null);
			} catch (RemoteException e)
			{
				Log.e(getString(R.string.app_name), "failure unhooking callback", e);
			}
		}
		Log.d(getString(R.string.app_name), "FMPlayer activity pausing, unbinding from service");
		try
		{
			// Unbinding fails when onResume showed a warning instead of binding, so any exception
			// here is swallowed.
			unbindService(mRadioConnection);
		} catch (Exception e)
		{
				
		}
		mFmServiceBound = false;
		// Stops the 100 ms polling loop; startPollingForResults restarts it on the next resume.
		mUiHandler.removeCallbacks(mServiceWatcher);
	}

	private void startCommandThread()
	{
		if (mCmdHandler != null)
		{
			return;
		}
		Thread t = new Thread(new Runnable(){

			public void run() 
			{
				// Gives this thread its own message queue so FMCommandHandler, created next, is
				// attached to it rather than to the UI thread.
				Looper.prepare();
				mCmdHandler = new FMCommandHandler();
				Looper.loop();
			}});
		t.start();
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (mCmdHandler != null)
		{
			// Drops queued commands first, then quits the looper, which returns from Looper.loop
			// and ends the thread.
			mCmdHandler.cancelCommands();
			mCmdHandler.getLooper().quit();
		}
	}

	private void saveUiState() 
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Persisted so restoreMode can reopen the same mode next time.
		editor.putInt(KEY_UI_MODE, mMode);
		// Commit the edits!
	 	editor.commit();
	}
	
	private void restoreMode() 
	{
		SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
		mMode = settings.getInt(KEY_UI_MODE, MODE_PRESETS);
		// Tuning mode is used when it was saved, or when the presets mode cannot be shown because
		// initPresets found no presets.
		if (mMode == MODE_TUNING || !initPresets())
		{
			mMode = MODE_TUNING;
			initTuneMode(false);
		} 
		setModeFlag(mMode);
	}
	
	private void restoreStation()
	{
		SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
		// A missing frequency reads as -1, so the freq > 0 check skips the restore and mStation
		// stays as it was.
		int freq = settings.getInt("current_freq", -1);
		int slot = settings.getInt("current_slot", 0);
		if (freq > 0)
		{
			mStation = new FMStation(freq);
			mStation.preset_slot = slot;
			updateStationUI(mStation, false);
		}
	}
	//---------------------------------------------------------
	//~ Methods
        @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create the options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.musicplayer_menu_fm_radio, menu);
		return true;
	}
	
        @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_all_presets:
			setPreset();
			break;

		case R.id.menu_clear_preset:
			// The gallery's selected item id minus one is used as the preset index to delete.
			mPresets.delete((int)mGallery.getSelectedItemId() - 1);
			// update presets
			if (!initPresets())
			{
				initTuneMode(false);
			}
			break;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

        @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_music_home:
			Intent  intent = new Intent(this, HomeListActivity.class);
            startActivity(intent);
			break;

		case R.id.menu_settings:
			// show the settings window
			Intent i = new Intent(this, MainPreferencesActivity.class);
			startActivityForResult(i, REQUEST_SETTINGS);
			break;
			
		case R.id.menu_clear_presets:
			// The confirmation is offered only when there is something to clear; otherwise a toast
			// says the list is empty.
			if (mPresets.getCount() > 0)
			{
			    new AlertDialog.Builder( this )
			    .setTitle( R.string.clear_presets )
			    .setMessage(R.string.confirm_clear_presets)
			    .setNegativeButton(R.string.cancel, null)
			    .setIcon(android.R.drawable.ic_dialog_info)
			    .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
			    {
					public void onClick(DialogInterface dialog, int which) {
						mPresets.clearPresets();
						if (!initPresets())
						{
							initTuneMode(false);
						} 
					}
				})
			    .show();
			} else
			{
				Toast.makeText(this, R.string.your_presets_are_empty, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return true;
	}
	private final BroadcastReceiver mHeadsetAndAirplandeModeReceiver = new BroadcastReceiver() {

        @Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				boolean isHeadsetConnected = true;
				// The headset-plug broadcast reports 0 in its state extra when the headset is
				// unplugged.
				if (intent.getExtras().getInt("state") == 0) {
					isHeadsetConnected = false;
				}
				if (isHeadsetConnected) {
					if (AndroidUtils.isAirplaneModeEnabled(FMPlayerActivity.this))
					{
                    	showWarningDiag(R.string.airplane_mode_enabled, R.string.fm_airplane_mode);
					} else
					{
						// Dismiss the warning and start a service
						dismissWarningAndStartService();
					}
				} else {
					// Only a bound radio causes the screen to close on unplug; before binding, any
					// warning dialog that is showing stays up.
					if (!isHeadsetConnected && mFmServiceBound)
					{
						Toast.makeText(FMPlayerActivity.this, R.string.fm_headphones_required,
								Toast.LENGTH_LONG).show();

						finish();
					}

				}
			} else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
			{
				// The airplane-mode broadcast carries the new on/off value in its state extra;
				// turning it on always closes the screen.
				boolean airplaneModeOn = intent.getExtras().getBoolean("state",
						false);
				if (airplaneModeOn)
				{
					Toast.makeText(FMPlayerActivity.this,R.string.fm_airplane_mode,
							Toast.LENGTH_LONG).show();
					finish();
				} 
				else
				{
					if (isWiredHeadsetOn()) 
					{
						dismissWarningAndStartService();
					} 
					else
					{
						showWarningDiag(R.string.headphones_required, R.string.fm_headphones_required);
					}
				}
			}
		}

	};
	
	private void dismissWarningAndStartService() {
		// Dismissal errors are logged so that the service start below still happens.
		if (mWarningDialog != null && mWarningDialog.isShowing()) 
		{
			try {
				mWarningDialog.dismiss();
			} catch (Exception e) {
				Log.e(getString(R.string.app_name), "an error occured: ", e);
			}
		}
		// Guards against a second start and bind when several broadcasts arrive before
		// disconnection.
		if (!mFmServiceBound) {
			Intent i = new Intent(FMPlayerActivity.this,
					FMControllerService.class);
			startService(i);
			bindService(i, mRadioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void showWarningDiag(int titleId, int msgId) {
		// Replaces any earlier reference; the dialog cannot be cancelled, and its single button
		// closes the whole activity.
		mWarningDialog = new AlertDialog.Builder(FMPlayerActivity.this)
				.setTitle(titleId)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(msgId)
				.setCancelable(false)
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								FMPlayerActivity.this.finish();
							}

						}).setOnKeyListener(new OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Returns true only for the search key, which swallows it; all other keys
						// keep their normal handling.
						return (keyCode == KeyEvent.KEYCODE_SEARCH);
					}

				}).create();

		mWarningDialog.show();
	}

	private boolean isWiredHeadsetOn() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isWiredHeadsetOn();
	}

	private void initUiAndService()
	{
		// initialize my state.
		// 
		mCmdHandler.cancelCommands(); // cancel any pending command.
		// Runs on the command thread. It powers the radio on and enables RDS if needed, applies
		// the saved volume, then reads frequency, mute, stereo and RDS fields into mStation.
		// mUiHandler later refreshes the UI and dismisses mPd with this result.
		FMCommand cmd = new FMCommand(FMCommand.UPDATE_STATION_FROM_SERVICE)
		{
			@Override
			public FMStation runCommands() 
				throws RemoteException
		    {
				FMStation station = null;
				if (!mRadioControllerService.isPoweredOn())
		    	{
			    	mRadioControllerService.setPoweredOn(true);
			    	station = new FMStation(mRadioControllerService.getCurrentFreq());
			        mRadioControllerService.setRdsEnable(true);
		    	}
				
		        mRadioControllerService.setVolume(mVol_level);

		        if (station == null)
		        {
		        	station = new FMStation(mRadioControllerService.getCurrentFreq());
		        }
		        
		        mStation = station;
		        
		        mIsMuted = mRadioControllerService.isMute();
		        mStation.isStereo = mRadioControllerService.isStereo();
		        mStation.rds.pi = mRadioControllerService.getRdsPI();
		        mStation.rds.ps = mRadioControllerService.getRdsPS();
		        mStation.rds.pty = mRadioControllerService.getRdsPTY();
		        mStation.rds.rt = mRadioControllerService.getRdsRT();
		        mStation.rds.rtplus = mRadioControllerService.getRdsRTPLUS();		        
		        
		    	return mStation;
		    }
		};
		mCmdHandler.postCommand(cmd);
	}
	
	private void tuneToPresetSlot(final int slot)
	{
		try
		{
			if (mRadioControllerService != null && mRadioControllerService.isPoweredOn())
			{
				// Slots are 1-based and preset indexes 0-based: slot 3 reads index 2.
				mStation = mPresets.get(slot - 1);
		    	// This remote tune runs directly on the calling thread, unlike tuneToStation,
		    	// which posts a command.
		    	mRadioControllerService.tuneToSlot(mStation.preset_slot);
		    	updateStationUI(mStation, true);
			}
		} catch (RemoteException e)
		{
			Log.e(getString(R.string.app_name), "Error tuning to preset", e);
		}
	}
	
	/*
	 * Driven from scroll view click or any random click
	 */
	private void tuneToStation(FMStation station)
	{
		// Skips the retune when the dial settles on the frequency already playing.
		if (mStation == null || station.freq != mStation.freq)
		{
			mStation = station;
			try 
			{
				if (mRadioControllerService != null && mRadioControllerService.isPoweredOn()) 
				{
					FMCommand cmd = new FMCommand(FMCommand.TUNE_TO_STATION) 
					{
						@Override
						public Object runCommands() 
						    throws RemoteException 
						{
		
								// Reads mStation when the command runs, so a newer station set
								// before execution is the one tuned.
								mRadioControllerService.tune(mStation.freq);
								return null;
						}
					};
					mCmdHandler.postCommand(cmd);
				}
			} 
			catch (RemoteException e) 
			{
				Log.e(getString(R.string.app_name), "error tuning station", e);
			}
			// The UI moves to the new station even when the service is not connected or powered.
			updateStationUI(mStation, true);
		}
	}
	//===================================================================
	/**
	 * Make sure that the UI is up to date with the current station.
	 */
	private void updateStationUI( final FMStation station, final boolean animate)
	{
		//make sure this runs in the UI thread.
		runOnUiThread(new Runnable()
		{
			// Callers include RDS callbacks on binder threads, so all view work is posted to the
			// UI thread.
			public void run() 
			{
				// update the small dial
				mSmallDial.setCurrentFreq(station.freq);
				// update the scroll view and Callsign, etc.
				if (mMode == MODE_TUNING && mTuneDial != null)
				{
					// Tuning moves the dial over 900 ms, while passive refreshes such as RDS
					// updates jump with 0 ms.
					int duration = animate ? 900 : 0;
					mTuneDial.setFrequency(station.freq, duration);
					mTunedCard.setStation(station);
				} 
				if (mMode == MODE_PRESETS)
				{
					// In presets mode the gallery is rebuilt so the card for the current preset
					// shows the new station data.
					initPresets();
				}
			}
		});
	}
	//===================================================================
	/*
	 * Make sure to set seeking indicatorn when seeking.
	 */
	private void seek(final boolean up)
	{
		// Seeking always switches to the dial with the seeking flag set, then hides the tuned card
		// until the result arrives.
		initTuneMode(true);
		setTunedCardVisibility(false);
		try
		{
			if (mRadioControllerService != null && mRadioControllerService.isPoweredOn()
					&& !mAlreadySeeking)
			{
				Log.d(getString(R.string.app_name), "Seek command accepted");
				// Blocks further seeks until the SEEK result reaches mUiHandler with a value, or
				// the command fails on the command thread; either clears the flag.
				mAlreadySeeking = true;
				FMCommand cmd = new FMCommand(FMCommand.SEEK)
				{
					@Override
					public Integer runCommands() 
					throws RemoteException 
					{
						Log.d(getString(R.string.app_name), "Calling seek on the service");
						// direction: 0 seeks up, 1 seeks down
						return new Integer(mRadioControllerService.seek(up ? 0 : 1));
					}
				};
				Log.d(getString(R.string.app_name), "seek command posting");
				mCmdHandler.postCommand(cmd);
			}
		} catch (RemoteException e)
		{	
			Log.e(getString(R.string.app_name), "error performing seek", e);
		}
	}
	//===================================================================
	private void toggleMute()
	{
		try
		{
			if (mRadioControllerService != null && mRadioControllerService.isPoweredOn())
			{
				FMCommand cmd = new FMCommand(FMCommand.TOGGLE_MUTE)
				{
					@Override
					public Boolean runCommands() throws RemoteException
					{
		                   // toggle mute
							mRadioControllerService.setMute(!mIsMuted);
							mIsMuted = !mIsMuted;
							return mIsMuted;
					}
				};
				mCmdHandler.postCommand(cmd);
			}
		} catch (RemoteException e)
		{
			Log.e(getString(R.string.app_name), "error toggling mute", e);
		}
	}
	//===================================================================
	/*
	 * Set the current mode.
	 */
	private void setModeFlag(int mode)
	{
		mMode = mode;
		if (mRadioControllerService != null)
		{
			try
			{
				// Failures are ignored; the local mode is already set.
				mRadioControllerService.setUiMode(mode);
			} catch (Exception e)
			{
				
			}
		}
	}
	//===================================================================
	/*
	 * Initialize the tuning dial, and show it animated
	 */
	private void initTuneMode(final boolean isSeeking)
	{
		// Must be set before the grow-in animation starts, since its end listener reads it.
		mTuneModeSeeking = isSeeking;
		if (mRadioControllerService != null)
		{
			try 
			{
				mRadioControllerService.setUiMode(MODE_TUNING);
			} catch (RemoteException re)
			{
				Log.d(getString(R.string.app_name), "Unalbe to ui mode", re);
			}
		}
		// A ViewStub can be inflated only once, so the tuner views are built on first use and
		// reused afterward.
		if (mTuneDial == null)
		{
			mTuneContainer  = ((ViewStub)this.findViewById(R.id.stub_fm_tuner)).inflate();
			mTuneDial = (ScrollableDialView) mTuneContainer.findViewById(R.id.dial_tuner);
			mTunedCard = (TunedStationView) mTuneContainer.findViewById(R.id.card_tuned);
			mTuneContainer.setOnClickListener(new OnClickListener()
			{
				// Tapping the tuner area tries to go back to presets; with no presets, initPresets
				// leaves the tuner showing.
				public void onClick(View v) {
					initPresets();
				}
			});
			mTuneDial.setOnTuneChangedListener(new OnTuneChangedListener(){

				public void onTuneChanged(boolean tuned, int nearestValidFreq) 
				{
					// The card is shown only while the dial rests on a valid station; a positive
					// nearest frequency then tunes to it.
					setTunedCardVisibility(tuned);
					if (tuned && nearestValidFreq > 0)
					{
						tuneToStation(new FMStation(nearestValidFreq));
					}
				}
				
			});
			
			mTunedCard.setContentOnLongClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					// A long press on the tuned card offers to save the current station into a
					// preset slot.
					addToPresets(mStation);
				}
			});
			
			mAnim_large_in.setAnimationListener(new AnimationListener(){

				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					if (!mTuneModeSeeking) setTunedCardVisibility(true);
				}});
			
		}
		// The transition and animations run only when switching from presets; during a repeated
		// call the dial stays as it is.
		if (mMode != MODE_TUNING)
		{
			setModeFlag(MODE_TUNING);
			mTunedCard.setVisibility(View.GONE);
			mTuneContainer.setVisibility(View.VISIBLE);
			mTuneDial.startAnimation(mAnim_large_in);
			mTuneDial.setVisibility(View.VISIBLE);
			mSmallDial.startAnimation(mAnim_small_out);
			
			if (mStation == null )
			{
				// With no station yet, the dial opens at the lowest valid frequency of the current
				// settings.
				int freq = FMUtils.nearestValidFreq(this, mSettings.getMinFreq());
				mStation = new FMStation(freq);
			}
			mTuneDial.setFrequency(mStation.freq, 0);
			mTunedCard.setStation(mStation);
		}
	}
	//===================================================================
	/*
	 * Initialize the presets and show them.
	 */
	private boolean initPresets()
	{
		if (mRadioControllerService != null)
		{
			try 
			{
				mRadioControllerService.setUiMode(MODE_PRESETS);
			} catch (RemoteException re)
			{
				Log.d(getString(R.string.app_name), "Unalbe to ui mode", re);
			}
		}
		
		// Also tells the service that presets mode is active, before the presets are loaded.
		FMStation[] stations = mPresets.getAll();
		boolean hasPresets = false;
		if (stations != null && stations.length > 0)
		{
			hasPresets = true;
			// Swaps in the live mStation for its slot so that RDS data received since loading
			// appears on the card.
			if (mStation != null && mStation.preset_slot > 0)
			{
				//replace the current station as we may have not gotten the suffix
				for (int i=0; i < stations.length; i++)
				{
					if (stations[i].preset_slot == mStation.preset_slot)
					{
						stations[i] = mStation;
						break;
					}
				}
			}
			//do whatever you need to do to show it
			if (mTuneDial != null)
			{
				mTuneContainer.setVisibility(View.GONE);
				mTunedCard.setVisibility(View.GONE);
			}
			FMPresetsCardAdapter fca;			
			Adapter ada = mGallery.getAdapter();
			// The existing card adapter is reused so the gallery keeps its position; otherwise a
			// new one is installed.
			if (ada != null && ada instanceof FMPresetsCardAdapter)
			{
				((FMPresetsCardAdapter)ada).setStations(stations);
			} else
			{
				fca = new FMPresetsCardAdapter(this, stations);
				mGallery.setAdapter(fca);
				fca.setStations(stations);
			}

			setModeFlag(MODE_PRESETS);
			
			if (mStation != null && mStation.preset_slot > 0) {
				// set the selection to the current station
				int currentStationIndex = -1;
				for (int i = 0; i < stations.length; i++) {
					if (stations[i].preset_slot == mStation.preset_slot) {
						currentStationIndex = i;
						
					}
				}
				
				if(mGallery.getSelectedItemPosition() != currentStationIndex)
					mGallery.setSelection(currentStationIndex, false);
			} else {
				// Try for the scenario that a preset got auto replaced with this station.
				// which means that our current station doesn't point to the last preset slot properly.
				if (mGallery.getSelectedItemPosition() < stations.length) {
					FMStation selected = (FMStation)mGallery.getSelectedItem();
					tuneToPresetSlot(selected.preset_slot);
				} else {
					// The new preset must have been added to the end of the list.
					tuneToPresetSlot(stations[stations.length -1].preset_slot);
				}
			}
			
		} else
		{
			// With no presets, the gallery is blanked and the method returns false so callers can
			// fall back to tuning.
			mGallery.setAdapter(new EmptyAdapter());
		}
		
		return hasPresets;
	}
	
	private void setTunedCardVisibility(boolean vis)
	{
		if (mTunedCard != null)
		{
			// Outside tuning mode the card is always GONE, whatever was requested.
			if (mMode != MODE_TUNING)
			{
				mTunedCard.setVisibility(View.GONE);
			} else
			{
				boolean current = mTunedCard.getVisibility() == View.VISIBLE ? true : false; 
				if (vis != current)
				{
					// INVISIBLE rather than GONE keeps the card's layout space, so the dial does
					// not shift when it fades.
					mTunedCard.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
					FMPlayerActivity.this.mTunedCard.startAnimation(vis ? mAnim_fade_in : mAnim_fade_out);
				}
			}
		}
	}

	private void addToPresets(final FMStation station)
	{
		new AlertDialog.Builder(this)
		   .setTitle(R.string.assign_a_preset)
		   .setAdapter(new FMPresetsDialogAdapter(this, mPresets), 
					   new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which)
						{
								// mStation becomes the value returned by the preset store, and the
								// gallery is refreshed to show it.
								mStation = mPresets.put(which, station);
								initPresets();
						}
				}).show();
	}
	
	private void setPreset()
	{
		 final FMPresetsDialogListAdapter listAdapter = new FMPresetsDialogListAdapter(this,
			          	mPresets, mPresets.getCount());
			new AlertDialog.Builder(this)
	          .setTitle(R.string.select_a_preset)
	          .setAdapter(listAdapter,
	                  new DialogInterface.OnClickListener() {
	            	   public void onClick(DialogInterface dialog, int which)
	            	   {
	            		   // Maps the dialog row to a preset index before tuning to that preset's
	            		   // slot.
	            		   int pos = listAdapter.getPresetId(which);
	            		   tuneToPresetSlot(mPresets.get(pos).preset_slot);
	            	   }
	                  }).show();
	}

	/**
	 * Query the service for info and update out station with it.
	 */
	private void updateStationInfo()
	{
		FMCommand cmd = new FMCommand(FMCommand.UPDATE_STATION_INFO)
		{
			@Override
			public FMStation runCommands() 
			    throws RemoteException 
			{
					// Only the stereo flag is refreshed; the result goes to mUiHandler's
					// UPDATE_STATION_INFO case for a redraw.
					mStation.isStereo = mRadioControllerService.isStereo();
					return mStation;
			}
		};
		mCmdHandler.postCommand(cmd);
	}
	
	//~ Private members
	//---------------------------------------------------------
    private final ServiceConnection mRadioConnection = new ServiceConnection()
    {
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag is cleared; mRadioControllerService keeps its old reference.
			mFmServiceBound = false;
		}
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mRadioControllerService = IFMControllerService.Stub.asInterface(service);
			mFmServiceBound = true;
			try
			{
				if (!mRadioControllerService.isPoweredOn()) 
				{
					// The progress dialog covers power-up; it is dismissed when the
					// UPDATE_STATION_FROM_SERVICE result is handled.
					mPd.show();
				}
				
				mRadioControllerService.setOnRdsChangeListener(mRDSChangeListener);
				mRadioControllerService.setOnErrorListener(mOnServiceErrorListener);
				// Syncs the restored mode, which may have been decided before the connection
				// existed.
				mRadioControllerService.setUiMode(mMode);
				updateMuteState();
				
			} catch (android.os.RemoteException e)
			{
				Log.e("PelvaZo", "RemoteException", e);
			}
			// start up the fm
			initUiAndService();
		}
	};
	
	private final AdapterView.OnItemSelectedListener mPresetSelected = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			// Selecting a gallery card tunes to it at once, including selections made from code
			// through setSelection.
			FMStation s = (FMStation)parent.getItemAtPosition(position);
			tuneToPresetSlot(s.preset_slot);
		}
		public void onNothingSelected(AdapterView<?> parent) {
			//NoOp
		}
	};
	
	/**
	 * Each callback arrives on a binder thread, writes one RDS field into mStation, and redraws
	 * through updateStationUI without animation.
	 */
	private final IOnRdsChangeListener mRDSChangeListener = new IOnRdsChangeListener.Stub()
	{
		public void onDisabled() throws RemoteException 
		{
			
		}
		public void onEnabled() throws RemoteException 
		{
			
	    }
		public void onPiAvailable(int pi) throws RemoteException 
		{
			mStation.rds.pi = pi;
			updateStationUI(mStation, false);
	    }
		public void onPsAvailable(String ps) throws RemoteException 
		{
			mStation.rds.ps = ps;
			updateStationUI(mStation, false);
		}
		public void onPtyAvailable(int pty) throws RemoteException 
		{
			mStation.rds.pty  = pty;
			updateStationUI(mStation, false);
		}
		public void onRtAvailable(String rt) throws RemoteException 
		{
			mStation.rds.rt = rt;
			updateStationUI(mStation, false);
		}
		public void onRtPlusAvailable(String rtPlus) throws RemoteException {
			mStation.rds.rtplus = rtPlus;
			updateStationUI(mStation, false);
		}
	};
	
	private final IOnErrorListener mOnServiceErrorListener = new IOnErrorListener.Stub()
	{

		public void onError(int CommandCode, int errorCode, String stackTrace) throws RemoteException 
		{
			
		}};
		
	/**
	 * Instances must be created on a looper thread; startCommandThread creates the one used here.
	 */
	private class FMCommandHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.obj instanceof FMCommand)
			{
				FMCommand cmd = (FMCommand)msg.obj;
				// Added as WAITING before running, so the poller sees it but skips it until it is
				// FINISHED.
				CommandResult result = new CommandResult(cmd.commandCode, 
						                                 CommandResult.WAITING,
						                                 null);
				mResultQueue.add(result);
				Log.d("PelvaZo", "FMCommandHandler - starting command execution");
				try
				{
					result.data = cmd.runCommands(); 
					result.state = CommandResult.FINISHED;
				} catch (RemoteException re)
				{
					// A failed command is dropped from the queue, so the UI never sees it; a
					// failed seek also unblocks further seeks.
					result.state = CommandResult.ERROR;
					mResultQueue.remove(result);
					if (cmd.commandCode == FMCommand.SEEK)
					{
						mAlreadySeeking = false;
					}
				}
			}
		}
		
		public void postCommand(FMCommand cmd)
		{
			Log.d(getString(R.string.app_name), "received command, sending out");
			// All commands share the TUNE_TO_STATION message code; the real command code travels
			// inside the FMCommand object.
			Message.obtain(this, FMCommand.TUNE_TO_STATION, cmd).sendToTarget();
		}
		
		public void cancelCommands()
		{
			removeMessages(FMCommand.TUNE_TO_STATION);
		}
	}
	
	private abstract class FMCommand
	{
		/**
		 * These codes also become Message.what values for mUiHandler, which acts on 0, 1, 3 and 4.
		 */
		public static final int UPDATE_STATION_FROM_SERVICE = 0;
		public static final int TUNE_TO_STATION = 1;
		public static final int TOGGLE_MUTE = 2;
		public static final int SEEK = 3;
		public static final int UPDATE_STATION_INFO = 4;
		public static final int SET_VOLUME = 5;
		final public int commandCode;
		
		public FMCommand(int commandCode)
		{
			this.commandCode = commandCode;
		}

        /**
         * Runs on the command thread; its return value becomes the result's data and reaches
         * mUiHandler as msg.obj.
         */
        public abstract Object runCommands() throws RemoteException;
	}
	
	private static class CommandResult
	{
		public static final int ERROR = -1;
		public static final int WAITING = 0;
		public static final int FINISHED = 1;
		/**
		 * Written on the command thread and read by the poller on the UI thread.
		 */
		public int  state;
		public int commandCode;
		public Object data;
		public CommandResult(int commandCode, int state, Object data)
		{
			this.state = state;
			this.commandCode = commandCode;
			this.data = data;
		}
	}
	private final Runnable mServiceWatcher = new Runnable()
	{
		public void run() 
		{
			CommandResult resultToRemove = null; 
			// the asynch result of this one command that we've finished
			// as a result of polling.
			if (mFmServiceBound)
			{
				try
				{
					// Events 9 and 18 trigger a refresh of the mute button; others are ignored.
					int evas[] = mRadioControllerService.getUiEventHistory();
					for (int event : evas)
					{
						switch (event)
						{
						// events that affect the mute state
						case 9:
						case 18:
							updateMuteState();
							break;
						}
					}
				} catch (RemoteException re)
				{
					
				}
			}
			// hand the first finished result to the UI handler
			synchronized (mResultQueue)
			{
				for (CommandResult result : mResultQueue)
				{
					if (result.state == CommandResult.FINISHED)
					{
						resultToRemove = result;
						// Only the first finished result per pass is forwarded, so three finished
						// results take three 100 ms passes.
						Message.obtain(mUiHandler, result.commandCode, result.data).sendToTarget();
						break;
					}
				}
			}
			if (resultToRemove != null)
			{
				mResultQueue.remove(resultToRemove);
			}
			// Reschedules itself; the loop runs until onPause removes it from mUiHandler.
			mUiHandler.postDelayed(this, 100);
		}
	};
	
	private final Handler mUiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case FMCommand.UPDATE_STATION_FROM_SERVICE: 
				{
					updateStationUI((FMStation)msg.obj, false);
					// Ends the power-up progress dialog shown when the service connected with the
					// radio off.
					if (mPd.isShowing())
					{
						mPd.dismiss();
					}
				}break;
				case FMCommand.TUNE_TO_STATION:
				{
					// Tune commands return null, so the UI is refreshed from mStation and a stereo
					// query is queued.
					updateStationUI(mStation, false);
					updateStationInfo();
				} break;
				case FMCommand.SEEK: 
				{
					// Guards against a seek that returned no value; in that case mAlreadySeeking
					// stays set.
					if (msg.obj != null)
					{
						FMStation station = new FMStation(((Integer)msg.obj).intValue());
						mStation = station;
						updateStationUI(station, true);
						updateStationInfo();
						// Cleared here, or in FMCommandHandler when the seek call throws.
						mAlreadySeeking = false;
					}
				} break;
				case FMCommand.UPDATE_STATION_INFO:
				{
					// update the UI to reflect new state of the station
					updateStationUI(mStation, false);
				}break;
			}
		}
	};
	
	private void updateMuteState()
	{
		try 
		{
			mIsMuted = mRadioControllerService.isMute();
			if (mIsMuted)
			{
				// Picks the button image from the service's mute state rather than the local flag.
				mMuteButton.setImageResource(R.drawable.fm_muted);
			} else
			{
				mMuteButton.setImageResource(R.drawable.fm_unmuted);
			}
		} catch (RemoteException re) {}
	}
	
	public void setVolume(final int vol)
	{
		// Saved before posting so the level survives restarts; onCreate reads it back.
		SharedPreferences.Editor se = getSharedPreferences("PelvaZoPrefsFile", 0).edit();
		se.putInt("fm_audio_volume", vol);
		se.commit();
		
		Log.d("PelvaZo", "Setting FM volume:"+vol);
		FMCommand cmd = new FMCommand(FMCommand.SET_VOLUME)
		{

			@Override
			public Object runCommands() throws RemoteException {
				// Caught here so a failed volume call is only logged and the result still finishes
				// normally.
				try {
		             mRadioControllerService.setVolume(vol);
				}catch(RemoteException re){ Log.d("PelvaZo", "RemoteException", re );}

		            return null;
			}
		};
		mCmdHandler.postCommand(cmd);
	}

        @Override
	public boolean onKeyDown(int keyCode, KeyEvent message) {

		Message msg = new Message();
		// Without a bound service every key is left unhandled, including back and volume.
		if (!mFmServiceBound)
			return false;
		if (keyCode >= KeyEvent.KEYCODE_0
				&& keyCode <= KeyEvent.KEYCODE_9) {
			// Digit keys map to preset positions: KEYCODE_1 gives 0 and KEYCODE_9 gives 8, while
			// KEYCODE_0 gives -1 and is remapped to 9.
			int presetPosition = keyCode - KeyEvent.KEYCODE_0 - 1;

			if (presetPosition == -1) {
				presetPosition = 9;
			}
			// Digits without a stored preset fall through to the switch below and end up
			// unhandled.
			if (mPresets.get(presetPosition) != null) {
				tuneToPresetSlot(mPresets.get(presetPosition).preset_slot);
				return true;
			}

		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			this.finish();
			return true;
		}

		case KeyEvent.KEYCODE_VOLUME_UP:
		{

			// Clamped at 15: at level 15, one step up gives 16, which is reduced back to 15.
			mVol_level += mVol_step;

			mVol_level = mVol_level < 15 ? mVol_level : 15;

			msg.arg1 = mVol_level;
			// Message code 0 with the level in arg1 is what the volume panel receives.
			msg.what = 0x0;
			mVolumePanel.sendMessage(msg);

			setVolume(mVol_level);

		}
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
		{
			mVol_level -= mVol_step;
			// Clamped at 0: at level 0, one step down gives -1, which becomes 0.
			mVol_level = mVol_level > 0 ? mVol_level : 0;

			msg.arg1 = mVol_level;
			msg.what = 0x0;
			mVolumePanel.sendMessage(msg);

			setVolume(mVol_level);
		}
			return true;
		case KeyEvent.KEYCODE_MENU:
			return false;
		}

		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Redraws the preset cards for the new configuration without rebuilding the adapter.
		Adapter ada = mGallery.getAdapter();
		if (ada instanceof FMPresetsCardAdapter)
		{
			((FMPresetsCardAdapter)ada).notifyDataSetChanged();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * We need this to pass the currently queued commands to the new activity that takes 
	 * our place ( portrait->landscape ) so that we can finish the commands we were in the 
	 * middle of performing - e.g. tunings, seek ops etc.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// The successor activity reads this list back in onCreate, so results finished across the
		// rotation are still delivered.
		return mResultQueue;
	}

	private void startPollingForResults()
	{
		// Starts the 100 ms polling loop at once on the UI thread.
		mUiHandler.post(mServiceWatcher);
	}

}
