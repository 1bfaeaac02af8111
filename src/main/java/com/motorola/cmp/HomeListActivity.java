/*
 * Shows the home list of media sections, keeps the row for the active playback mode highlighted
 * while the activity is resumed, and sends taps to tabs of MainActivity or to player screens.
 * Three builder methods produce parallel arrays of icons, playing icons and labels that are read
 * by the same list position. On resume the activity binds to the PelvaZoMPD service and shows
 * either the Eula dialog or the data warning; on pause it drops its status listener and unbinds.
 * Status callbacks arrive on a binder thread and are handed to mHandler before the adapter is
 * touched. onPostCreate migrates stored settings and picks a starting FM region.
 */
package com.motorola.cmp;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.adapters.HomeListAdapter;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FMType;
import com.motorola.cmp.common.MediaCursorFetcher;
import com.pelvazo.common.media.MediaScanner;
import com.motorola.cmp.common.UpdateManager;
import com.motorola.cmp.common.dialog.DataChargeWarningDialog;
import com.motorola.cmp.common.dialog.DataModeWarningDialog;
import com.motorola.cmp.fm.FMRegion;
import com.motorola.cmp.player.FMPlayerActivity;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.service.IStatusChangedListener;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.Eula;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.media.MPDStatus;

import java.util.ArrayList;

public class HomeListActivity extends ListActivity implements Eula.OnEulaAgreedTo {

	// Menu item lists
	
    private int[] getMenuIcons() {
        // Adds entries in the same order and under the same hide conditions as getPlayingIcons and
        // getMenuItems; onCreate and onListItemClick index all three by list position, so a change
        // to one must be mirrored in the others. With radio hidden and video shown the positions
        // are 0 music, 1 video, 2 community, 3 song id.
        ArrayList<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.list_icon_music);

        if (!AppConfigSettings.hideRadioTab()) {
            icons.add(R.drawable.list_icon_radio);
        }

        if (!AppConfigSettings.hideVideoTab()) {
            icons.add(R.drawable.list_icon_video);
        }

        icons.add(R.drawable.list_icon_community);
        icons.add(R.drawable.list_icon_songid);

        int[] res = new int[icons.size()];
        for (int i = 0; i < icons.size(); ++i) {
            res[i] = icons.get(i).intValue();
        }
        return res;
    }

    private int[] getPlayingIcons() {
    	ArrayList<Integer> icons = new ArrayList<Integer>();

        icons.add(R.drawable.list_icon_music_playing);

        if (!AppConfigSettings.hideRadioTab()) {
            icons.add(R.drawable.list_icon_radio_playing);
        }

        if (!AppConfigSettings.hideVideoTab()) {
            // The video row uses the same icon in both states.
            icons.add(R.drawable.list_icon_video);
        }

        icons.add(R.drawable.list_icon_community);
        icons.add(R.drawable.list_icon_songid);

        int[] res = new int[icons.size()];
        for (int i = 0; i < icons.size(); ++i) {
            res[i] = icons.get(i).intValue();
        }
        return res;
    }

    /**
     * Returns label string ids; onListItemClick switches on these ids rather than on positions, so
     * a row is recognised wherever hidden rows have shifted it.
     */
    private int[] getMenuItems() {
    	ArrayList<Integer> icons = new ArrayList<Integer>();

        icons.add(R.string.music_library);

        if (!AppConfigSettings.hideRadioTab()) {
            icons.add(R.string.radio);
        }

        if (!AppConfigSettings.hideVideoTab()) {
            icons.add(R.string.music_videos);
        }

        icons.add(R.string.community);
        icons.add(R.string.song_id);

        int[] res = new int[icons.size()];
        
        for (int i = 0; i < icons.size(); ++i) {
            res[i] = icons.get(i).intValue();
        }
        
        return res;
    }

	/**
	 * Static, so it outlives recreation of the activity within the process; set when the data
	 * warning is dismissed without quitting and cleared in onDestroy only when finishing.
	 */
	private static boolean sShowAlready = false;
	
	protected IPelvaZoMPD mInterface;
	private final int STATUS_CHANGE_ID = 1;
	/**
	 * Runs messages on the thread that created the activity, so adapter changes coming from binder
	 * callbacks happen on the UI thread.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STATUS_CHANGE_ID){
            	HomeListActivity.this.onStatusChanged((MPDStatus)msg.obj);
            }
        }
	};
	
    /**
     * Reads the current status before registering the listener and applies it at once, so the
     * highlight is right before the first callback; on a RemoteException the error is logged and
     * the listener may not be added.
     */
    protected void onMPDServiceConnected() {
    	try {
	        // Add a listener on the MPD Server
			final MPDStatus status = mInterface.getMPDStatus();
			mInterface.addStatusChangedListener(mStatusChangedBinder);
			onStatusChanged(status);
	
		} catch (RemoteException e) {
			Log.e(getString(R.string.app_name), e.toString());
		}		
    }
    
    protected void onStatusChanged(MPDStatus status) {
    	
    	// For status 6 or 0, mode 1 highlights row 0, modes 2 and 3 highlight row 1, and any other
    	// mode clears the highlight; every other status clears it and resets mMode to -1.
    	if (status.status == 6 || status.status == 0) {
    		mMode = status.mode;
			if (mMode == 1) {
				((HomeListAdapter) getListAdapter()).setCurrentlyPlaying(0);
			} else if (mMode == 2 || mMode == 3) {
				((HomeListAdapter) getListAdapter()).setCurrentlyPlaying(1);
			} else { 
				((HomeListAdapter) getListAdapter()).setCurrentlyPlaying(-1);
			}

			
		} else  { 
			((HomeListAdapter) getListAdapter()).setCurrentlyPlaying(-1);
			mMode = -1;
		}
    }
    
    /**
     * Last mode taken from a status, or -1; onListItemClick opens the music player for 1 and the
     * FM player for 3 alongside the tab.
     */
    private int mMode = -1;
    
    /**
     * Only posts the status to mHandler, because it runs on a binder thread.
     */
    private final IStatusChangedListener.Stub mStatusChangedBinder = new IStatusChangedListener.Stub() {
		@Override public boolean isShowingLyrics() throws RemoteException { return false; }
		public void onStatusChanged(MPDStatus status) throws DeadObjectException {
			android.os.Message msg = mHandler.obtainMessage();
            msg.obj = status;
            msg.what = STATUS_CHANGE_ID;
            mHandler.sendMessage(msg);
		}
	};
    
    /**
     * Disconnection is ignored; mInterface stays set until onPause clears it.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
    	@Override 
        public void onServiceConnected(ComponentName className, IBinder service) {
            mInterface = IPelvaZoMPD.Stub.asInterface(service);
            HomeListActivity.this.onMPDServiceConnected();
        }
        @Override public void onServiceDisconnected(ComponentName className) { }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    MemoryLeaksManager.getInstance().monitorObject(this);
	    Log.d(getString(R.string.app_name), "launching CMP version: CMP_LATAM_InternalFM_1.2.102");
	    
	    MediaScanner.init(this);
	    
	    setContentView(R.layout.list_activity);
	    
	    setTitle(R.string.cmp);
	    
	    HomeListAdapter adapter = new HomeListAdapter(this);
	    // The three builders run again on every pass and return arrays of equal length, so index i
	    // is valid in each.
	    for (int i = 0; i < getMenuItems().length; i++) { 
	    	adapter.addItem(new HomeListAdapter.HomeListItem(this, getMenuIcons()[i], getPlayingIcons()[i], getMenuItems()[i]));
	    }
	    setListAdapter(adapter);
	    
	    // Preload playlists from MediaCursorFetcher in the background
	   
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					MediaCursorFetcher.getPlaylists(HomeListActivity.this, null).close();
				} catch (Throwable t) { }
			}
		};
		thread.start();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) { 
	    super.onPostCreate(savedInstanceState);
	    
	    // Handle upgrade (or other changes) in settings.
	    final SharedPreferences sp = getSharedPreferences("PelvaZoPrefsFile", 0);
	    // "0.8" stands in when no version is stored. On first run the flag is cleared, "1.0" is
	    // stored and defaults are set up; otherwise a stored version other than "1.0", say "0.9",
	    // is passed to UpdateManager.handleUpdate before "1.0" is written.
	    final String last_version = sp.getString("version", "0.8");
	    if (sp.getBoolean("first_run", true)) {
	    	final SharedPreferences.Editor editor = sp.edit();
	        editor.putBoolean("first_run", false);
	        editor.putString("version", "1.0");
	        editor.commit();
	        MainPreferencesActivity.setupDefaults(this);
	     } else if (!last_version.equals("1.0")) { 	 
	    	
	    	UpdateManager.handleUpdate(this, last_version);
	    	 
	    	final SharedPreferences.Editor editor = sp.edit();
	        editor.putString("version", "1.0");
	        editor.commit();
	     }
	    
	    // set the initial FM region from the location if none is set yet
		if (!FMRegion.isRegionSet(this)) {
			int region = FMRegion.getRegionIndexByLocation(this);
			FMRegion.saveCurrentRegion(this, region, 0);
		}
	}
	
	
	/**
	 * Returns whether the warning was shown; both callers ignore the result. It needs the config
	 * switch, no earlier dismissal in this process, and the stored flag, which defaults to true.
	 */
	private boolean showAttentionDialog() {
		boolean showIt = false;
		
		// show data warning
		if (AppConfigSettings.showInitialDataWarning() && !sShowAlready && 
				getSharedPreferences("PelvaZoPrefsFile", 0).getBoolean("show_initial_data_warning", true) ) {
            showDialog(R.id.dialog_data_warning);
            showIt = true;
        }
		
		return showIt;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch(id){
		case R.id.dialog_eula:{
			result = Eula.create(this, "eula_app",R.string.about_cmp_full, R.string.about_cmp_summary, R.string.eula_accept, R.string.eula_refuse);
			break;
			}
		case R.id.dialog_data_warning:{
			DataChargeWarningDialog charges= new DataChargeWarningDialog(this);
	    	// removeDialog makes the next showDialog build a fresh dialog; quitting finishes the
	    	// activity, while staying sets sShowAlready so later resumes skip the warning.
	    	charges.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					HomeListActivity.this.removeDialog(R.id.dialog_data_warning);
					if( ((DataChargeWarningDialog)dialog).shouldQuit() ){
						finish();
					}else{
						sShowAlready = true;
					}
				}
			});
	    	result= charges;
	    	break;
			}
		default:{
			result=super.onCreateDialog(id);
			break;
		}
		}
		return result;
	}
	
	@Override 
	protected void onPause () {
		super.onPause();
		// Drops queued status messages so none reach the adapter after pausing.
		mHandler.removeMessages(STATUS_CHANGE_ID);
		
		// Remove the listener on the MPD Server
		if (mInterface != null) { 
			try {
				mInterface.removeStatusChangedListener(mStatusChangedBinder);
			} catch (RemoteException e) {
				Log.e(getString(R.string.app_name), "Error removing status listener", e);
			}
		}
		
		// Remove the MPD service connection
		unbindService(mConnection);
		// Binding is redone in onResume, so each pause is paired with one unbind.
		mInterface = null;
	}
	@Override
	protected void onResume() { 
		super.onResume();
		// Until the "eula_app" flag is true the Eula dialog is shown on every resume; once it is
		// accepted, onEulaAgreedTo shows the data warning instead.
		bindService(new Intent(this, PelvaZoMPD.class), mConnection, Context.BIND_AUTO_CREATE);
		if( getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula_app", false) ){
			showAttentionDialog();
		}else {
			showDialog(R.id.dialog_eula);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreation that is not finishing keeps the flag, so the warning is not repeated.
		if( isFinishing() ){
		   sShowAlready =false;
		}
		MediaScanner.shutdown();
	}
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String tag = null;
		Intent player = null;
		
		switch (getMenuItems()[position]) { 
		case R.string.music_library:
			tag = "lib_main";
			if (mMode == 1) {
				player = new Intent(this, MusicPlayerActivity.class);
			}
			break;
		case R.string.music_videos:
			if (AppConfigSettings.supportsYouTube() || AppConfigSettings.hideVideoTab()) {
				tag = "video_main";
			} else {
				tag = "video_gotv_channels";
			}
			break;
		case R.string.community:
			tag = "com_main";
			break;
		case R.string.song_id:
			tag = "songid_main";
			break;
		case R.string.radio:
			// No FM with a nonzero shoutcastId opens an external radio intent when one is
			// configured (action from element 0, data URI from element 1), else tag "radio_sc"; FM
			// with shoutcastId 0 starts the FM player directly and leaves tag null; any other
			// combination uses "radio_home".
			if (AppConfigSettings.FM_TYPE == FMType.NO_FM && AppConfigSettings.shoutcastId() != 0) { // SC case
				String[] radioLaunchComponents = AppConfigSettings.replaceShoutcastWithExternalRadio();
	            if (radioLaunchComponents != null) {
	            	Intent toSend = new Intent(radioLaunchComponents[0], Uri.parse(radioLaunchComponents[1]));
	                startActivity(toSend);
	            } else {
	            	tag = "radio_sc";
	            }
			} else if (AppConfigSettings.FM_TYPE != FMType.NO_FM && AppConfigSettings.shoutcastId() == 0) { // FM case
				MainActivity.startFMPlayer(this);
			} else { // FM+SC case
				tag = "radio_home";
			} 
			if (mMode == 3) { 
				player = new Intent(this, FMPlayerActivity.class);
			}
			break;
		default:
			break;

		} 
		
    	// Items after music (and FM radio, when shown) get a data charge check first
		if (AppConfigSettings.shoutcastId() == 0 && !AppConfigSettings.hideRadioTab()) {
			// When shoutcastId is 0 and radio is shown, positions 0 and 1 skip the data check;
			// otherwise only position 0 does. With video hidden, community at position 2 is
			// checked.
			gotoTab(tag, player, position > 1);
			
		} else {
			gotoTab(tag, player, position >= 1);
		}
	}

    /**
     * With the check on and no player, DataModeWarningDialog.showWarningIfNeeded gets a Runnable
     * that calls gotoTab again with the check off, and nothing else happens here. Otherwise
     * MainActivity opens on the "set_tab" tag, then the player is started after it; with both
     * null, as on the external radio path, nothing is started.
     */
    private void gotoTab(final String tag, final Intent player, boolean dataCheck) {
        if (dataCheck && player == null) {
            DataModeWarningDialog.showWarningIfNeeded(this,
                    new Runnable() { public void run() { gotoTab(tag, player, false); } });
            return;
        }
		Intent i = new Intent(HomeListActivity.this, MainActivity.class );
		if (tag != null) { 
			i.putExtra("set_tab", tag);
			startActivity(i);
		}
		if(player != null) startActivity(player);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.settings_only_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the settings item; the superclass result is ignored.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) { 
    	case R.id.menu_settings:
    		startActivity(new Intent(this, MainPreferencesActivity.class));
    		return true;
		}
		return false;
	}

	@Override
	public void onEulaAgreedTo() {
		showAttentionDialog();
	}

}
