/*
 * Lists radio stations fetched for a genre or search term, inside a tab whose parent is a
 * MainActivity. onCreate takes genre, search and limit from the parent's fresh extras or, failing
 * that, from saved tab state, then performSearch fetches on a background thread into mStations.
 * The handler then runs on the UI thread and shows the list, a no-results dialog or a network
 * error dialog. onTabSaveInstanceState writes the same keys onCreate reads back, plus the list's
 * scroll state.
 */
package com.motorola.cmp.radio.shoutcast;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.ShoutCastStationsAdapter;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.pelvazo.common.model.ShoutCastStation;
import com.pelvazo.common.radio.shoutcast.StationParser;
import com.pelvazo.common.tabs.TabChildActivity;

public class ShoutCastStationsActivity extends ListActivity implements TabChildActivity {

	public static final String KEY_GENRE = "genre";
	public static final String KEY_SEARCH = "search";
	public static final String KEY_LIMIT = "limit";
	
	private static final String KEY_LIST_STATE = "list_state";
	
	private static final int MENU_ADD_FAV = 1;
	
	private String mGenre;
	private String mSearch;
	/**
	 * Stays 0 unless a bundle supplies it, since getInt returns 0 for an absent key.
	 */
	private int mLimit = 0;
	/**
	 * Written by the search thread; the UI thread reads it only after the handler message that
	 * thread sends once the assignment is done.
	 */
	private ShoutCastStation[] mStations;
	private Parcelable mListState;
	/**
	 * Set in onDestroy and checked first in handleMessage, so a late search result opens no dialog
	 * or adapter on a finished activity.
	 */
	private volatile boolean mDestroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    this.setContentView(R.layout.list_scrollable_loading);
	    ImageView branding = (ImageView) findViewById(R.id.logo_image);
		branding.setImageResource(R.drawable.shoutcast_logo);
		branding.setVisibility(View.VISIBLE);
		this.getListView().setAdapter(null);
		this.registerForContextMenu(getListView());
	    ((ActivityGroup) this.getParent()).setTitle(R.string.internet_radio_stations);
	    
	    // Fresh extras win over saved state, and mListState is only restored in the else branch,
	    // so a new search always starts at the top.
	    Bundle b = ((MainActivity)getParent()).getExtras("radio_sc_stations");
	    if (b != null) {
	    	
	    	mGenre = b.getString(KEY_GENRE);
	    	mSearch = b.getString(KEY_SEARCH);
	    	mLimit = b.getInt(KEY_LIMIT);
	    	// The dialog shows, but performSearch is still called; with both criteria null it
	    	// starts no thread, so the list stays empty.
	    	if (mGenre == null && mSearch == null)
	    		MessageDialog.showOk(new ErrorDialog(this), getString(R.string.no_genre));
	    	performSearch();
	    } else {
	    	b = ((MainActivity)getParent()).getMostRecentState("radio_sc_stations");
	    	if (b != null) {
	    		mGenre = b.getString(KEY_GENRE);
	    		mSearch = b.getString(KEY_SEARCH);
	    		mLimit = b.getInt(KEY_LIMIT);
	    		mListState = (Parcelable) b.getParcelable(KEY_LIST_STATE);
	    		// As above, the dialog is shown only when both genre and search are null.
	    		if (mGenre == null && mSearch == null)
	    			MessageDialog.showOk(new ErrorDialog(this), getString(R.string.no_genre));
	    		performSearch();
	    	}
	    }
	    
	}
	
	private void goBack() {
		((MainActivity)getParent()).goBack();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private final int MESSAGE_SERVER_ERROR = 0, MESSAGE_SHOW_RESULTS = 1, MESSAGE_NO_RESULTS = 2;
	
	private final Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (mDestroyed)
				return;
			if (msg.what == MESSAGE_SERVER_ERROR) {
				MessageDialog.showOk(new NetworkErrorDialog(ShoutCastStationsActivity.this), null, 
					new Runnable(){public void run(){
						goBack();
					}},
					new Runnable(){public void run(){
						goBack();
					}});
			} else if (msg.what == MESSAGE_SHOW_RESULTS) {
				// Turning off the layout animation when restoring keeps the rows from animating in
				// again over the restored position.
				if (mListState != null)
					getListView().setLayoutAnimation(null);
			    
			    ShoutCastStationsAdapter adapter = new ShoutCastStationsAdapter(ShoutCastStationsActivity.this, mStations);
			    setListAdapter(adapter);
			    // Applied after setListAdapter so the saved position refers to the newly loaded
			    // rows.
			    if (mListState != null)
			    	getListView().onRestoreInstanceState(mListState);
				getListView().setTextFilterEnabled(true);
				getListView().requestFocus();
			} else if (msg.what == MESSAGE_NO_RESULTS) {
				new AlertDialog.Builder(ShoutCastStationsActivity.this)
				.setTitle(R.string.no_results)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						goBack();
					}})
				.show();
			}
		}
	};
	
	private void performSearch() {
		Thread t = new Thread() {
			public void run() {
				try {
					StationParser p = new StationParser();
					mStations = p.getStations(mGenre, mSearch, mLimit);
					// Only a null array counts as no results; an empty array takes the
					// show-results path and shows an empty list.
					handler.sendEmptyMessage(mStations == null ? MESSAGE_NO_RESULTS : MESSAGE_SHOW_RESULTS);
				} catch (Exception e) {
					// Every exception from parsing or the network ends in the same server-error
					// dialog, whose both actions go back.
					handler.sendEmptyMessage(MESSAGE_SERVER_ERROR);
				}
			}
		};
		// The thread starts only when at least one criterion is set; otherwise no message is ever
		// sent.
		if (mGenre != null || mSearch != null)
			t.start();
	}
	
	@Override
	protected void onDestroy() {
		mDestroyed = true;
		// Pending messages are dropped here; a message that still arrives is stopped by
		// mDestroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	public void fuck() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    // The position indexes the adapter built from mStations in the handler.
	    ShoutCastStation station = (ShoutCastStation)getListAdapter().getItem(position);
	    ((MainActivity)getParent()).startPlayingShoutCast(station);
	    ShoutCastData.addStation(this, station, false, true);
	}

	public void onTabSaveInstanceState(Bundle b) {
		b.putString(KEY_GENRE, mGenre);
    	b.putString(KEY_SEARCH, mSearch);
    	b.putInt(KEY_LIMIT, mLimit);
    	b.putParcelable(KEY_LIST_STATE, getListView().onSaveInstanceState());
	}

	public Object onTabSaveObject() {
		return null;
	}
	
	/**
	 * Any request code and result, even a cancel, sends the tab back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		goBack();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group 0, item id MENU_ADD_FAV, order 1; onContextItemSelected matches on that id.
		menu.add(0, MENU_ADD_FAV, 1, getString(R.string.add_favorites));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast relies on registerForContextMenu having been called on the list view in
		// onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int pos = info.position;
		if (item.getItemId() == MENU_ADD_FAV)
			ShoutCastData.addStation(this, (ShoutCastStation)getListAdapter().getItem(pos), true, false);
		// Returns true for every item, so no menu selection reaches the superclass.
		return true;
	}
	
}
