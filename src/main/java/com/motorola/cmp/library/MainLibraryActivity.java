/*
 * Top-level library screen that lists fixed entries, plus extra ones chosen by a carrier feature
 * check, the mobile country code and the SIM operator. mMenuItems holds the string resource ids in
 * display order and the adapter is filled from it. A click position therefore maps back to a
 * resource id, which onListItemClick switches on to change tabs in the parent, start playback or
 * open a web page. While the screen is resumed, a media-scanner receiver drives the parent's
 * indeterminate progress indicator.
 */
package com.motorola.cmp.library;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.receiver.MediaScannerReceiver;
import com.motorola.cmp.telstra.TelstraUtils;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.tabs.TabHostActivity;

import java.util.ArrayList;

public class MainLibraryActivity extends ListActivity {
    
    /**
     * Bundle key under which the tab host may pass an array of Song objects to play right away.
     */
    public final static String KEY_SONGS = "songs";

    /**
     * String resource ids of the entries in display order; list position i is mMenuItems.get(i).
     */
    private ArrayList<Integer> mMenuItems;
    
    /**
     * Shows the parent's progress indicator while the media scanner runs.
     */
    private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver() {
	@Override
	public void onFinished() {
	    setIndeterminateProgressBarVisibility(false);
	}

	@Override
	public void onStart() {
	    setIndeterminateProgressBarVisibility(true);
	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.list_activity);
	((ActivityGroup) getParent()).setTitle(R.string.home_library);
	
	mMenuItems = new ArrayList<Integer>();
	initMenuItems();
	
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_large, R.id.text1);
	// The strings are added in the same order as mMenuItems, which onListItemClick relies on.
	for (Integer i : mMenuItems) adapter.add( getString(i) );
	setListAdapter(adapter);
	
	
	// Extras the host stored for this tab. If they carry songs, playback starts at index 0 as soon
	// as the screen is created.
	final Bundle b = ((TabHostActivity) getParent()).getExtras("lib_main");
	if (b != null && b.containsKey(KEY_SONGS)) {
	    final Song [] songs = (Song []) b.getParcelableArray(KEY_SONGS);
	    ((MainActivity) getParent()).startPlayingMusic(songs, 0);
	}
    }
    
    
    /**
     * The five base entries always come first in fixed order. Optional ones are appended, so their
     * positions depend on which conditions hold.
     */
    private void initMenuItems() {
	mMenuItems.add(R.string.artists);
	mMenuItems.add(R.string.albums);
	mMenuItems.add(R.string.songs);
	mMenuItems.add(R.string.playlists);
	mMenuItems.add(R.string.shuffle_all_songs);
	
	if (TelstraUtils.isTelstraEnabled(this)) {
	    mMenuItems.add(R.string.bigpond_top_10);
	}
	
	final String mcc = AndroidUtils.getMCC(this);
	final String simOperator = AndroidUtils.getSimOperator(this);

	// The codes are compared as strings; getMCC and getSimOperator must not return null, or equals
	// throws.
	if (mcc.equals("505") || mcc.equals("530")) {
	    mMenuItems.add(R.string.motolounge);
	}
	if (simOperator.equals("50502")) {
	    mMenuItems.add(R.string.optus_music);
	}
    }
    

    protected void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	final TabHostActivity parent = (TabHostActivity) getParent();
	Bundle b = new Bundle();
	
	// Switches on the resource id at the clicked position; ids with no case do nothing.
	switch ( mMenuItems.get(position) ) {

	case R.string.artists:
	    parent.setCurrentTab( "lib_artists" );
	    break;

	case R.string.shuffle_all_songs:
	    // Storage is checked first, with different messages for busy and missing storage. Playback
	    // starts only if at least one song exists.
	    if ( ! AndroidUtils.hasStorage(false) ) {
		if (AndroidUtils.isStorageBusy()) {
		    Toast.makeText(getApplicationContext(), R.string.sdcard_is_busy, Toast.LENGTH_SHORT).show();
		} else {
		    Toast.makeText(getApplicationContext(), R.string.no_sdcard_found, Toast.LENGTH_SHORT).show();
		}
	    } else {
		if (MediaStoreUtils.getSongCount(this) > 0) {
		    FlurryAgent.onEvent("shuffle all songs");
		    MainActivity main = (MainActivity) getParent();
		    main.startPlayingMusic(0, 0, 0, true, null, 0, 0, 1);
		} else {
		    Toast.makeText(getApplicationContext(), R.string.no_music_found, Toast.LENGTH_SHORT).show();
		}
	    }
	    break;
	    
	case R.string.albums:
	    b.putInt("artist_id", 0);
	    parent.setCurrentTab("lib_albums", b, false);
	    break;
	    
	case R.string.songs:
	    b.putInt("album_id", 0);
	    b.putInt("artist_id", 0);
	    b.putInt("playlist_id", 0);
	    parent.setCurrentTab("lib_songs", b, false);
	    break;
	    
	case R.string.playlists:
	    parent.setCurrentTab("lib_pls_main");
	    break;

	case R.string.bigpond_top_10:
	    // Over Wi-Fi this entry shows an error dialog instead of opening its tab.
	    if (AndroidUtils.isWifiActive(this)) {
		new AlertDialog.Builder(this)
		.setMessage(R.string.wifi_not_supported)
		.setTitle(R.string.error)
		.setNeutralButton(R.string.ok, null)
		.show();
	    } else {
		parent.setCurrentTab("lib_bigpond_rss");
	    }
	    break;

	case R.string.big_pond_music:
	    final Intent launchBigPondMusic = new Intent(Intent.ACTION_VIEW);
	    launchBigPondMusic.setData(Uri.parse("http://wap.carrier-one.example/redirect?target=music-g"));
	    startActivity(launchBigPondMusic);
	    break;
	    
	case R.string.optus_music:
	    final Intent launchOptusMusic = new Intent(Intent.ACTION_VIEW);
	    launchOptusMusic.setData(Uri.parse("http://www.carrier-two.example/music"));
	    startActivity(launchOptusMusic);
	    break;
	    
	case R.string.motolounge:
	    final Intent launch = new Intent(Intent.ACTION_VIEW);
	    final String mcc = AndroidUtils.getMCC(this);
	    // The page depends on the country code again; any other code breaks out without launching.
	    if (mcc.equals("505")) {
		launch.setData(Uri.parse("http://mobile.lounge-au.example/android"));
	    } else if (mcc.equals("530")) {
		launch.setData(Uri.parse("http://mobile.lounge-nz.example/android"));
	    } else {
		break;
	    }

	    startActivity(launch);
	    break;
	    
	}
    }
    
    /**
     * The update is posted to the UI thread because the indicator belongs to the parent
     * MainActivity and scanner callbacks also call this.
     */
    private void setIndeterminateProgressBarVisibility(final boolean value) {
	runOnUiThread(new Runnable() {
	    public void run() {
		((MainActivity) getParent()).setProgressBarIndeterminateVisibility(value);
	    }
	});
    }
    
    @Override
    protected void onPause() {
	super.onPause();
	// The receiver listens only between onResume and onPause.
	mMediaScannerReceiver.stopListening(this);
    }
    
    @Override
    protected void onResume() {
	super.onResume();
	mMediaScannerReceiver.startListening(this);
	
	// Scans already running when listening starts are not reported, so the current state is read
	// directly to set the indicator.
	boolean isScanning = MediaStoreUtils.isMediaScannerScanning(this);
	setIndeterminateProgressBarVisibility(isScanning);
    }
    
}
