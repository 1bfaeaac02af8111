/*
 * Shows the recently played stations in a list screen hosted inside a parent activity group,
 * loading the array from ShoutCastData.getRecent and binding it through a station adapter. A click
 * plays the station through the parent MainActivity and records it in the recent list again. A
 * long press opens a context menu that either removes the station and reloads the list, or adds it
 * to favorites. mStations is shared by the adapter and every handler, whose list positions index
 * straight into it.
 */
package com.motorola.cmp.radio.shoutcast;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.ShoutCastStationsAdapter;
import com.pelvazo.common.model.ShoutCastStation;

public class RecentlyListenedListActivity extends ListActivity {
	/**
	 * Holds the array last returned by getRecent. Click and context-menu positions index into it,
	 * so it must be reloaded through initList whenever the stored recent list changes.
	 */
	private ShoutCastStation[] mStations;

	/**
	 * Item ids that onContextItemSelected compares against; MENU_ADD_FAV is the id after
	 * MENU_REMOVE.
	 */
	private static final int MENU_REMOVE = Menu.FIRST;
	private static final int MENU_ADD_FAV = Menu.FIRST + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		ImageView branding = (ImageView) findViewById(R.id.logo_image);
		branding.setImageResource(R.drawable.shoutcast_logo);
		branding.setVisibility(View.VISIBLE);
		// The cast requires this screen to run embedded in an ActivityGroup; setting the title on
		// the parent makes it show in the host's title area.
		ActivityGroup parent = (ActivityGroup) getParent();
		parent.setTitle(getString(R.string.sc_menu_recent));
		// Enables the long-press menu that onCreateContextMenu builds.
		registerForContextMenu(getListView());
		
		initList();
	}
	
	private void initList() {
		mStations = ShoutCastData.getRecent(this);
		// A null result clears the adapter, so a list from an earlier load does not stay on
		// screen.
		if(mStations != null) {
			ShoutCastStationsAdapter adapter = new ShoutCastStationsAdapter(this, mStations);
			setListAdapter(adapter);
		} else {
			setListAdapter(null);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Relies on the adapter listing stations in the same order as mStations.
		ShoutCastStation station = mStations[position];
		((MainActivity) getParent()).startPlayingShoutCast(station);
		
		// store in recent
		ShoutCastData.addStation(this, station, false, true);
	}

	private void goBack() {
		((MainActivity) getParent()).goBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval = false;
		// The back key is consumed and routed to the parent's goBack, so navigation goes through
		// the host instead of closing this child on its own.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack();
			rval = true;
		} else {
			rval = super.onKeyDown(keyCode, event);
		}
		return rval;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(0, MENU_REMOVE, 0, getString(R.string.remove));
		menu.add(0, MENU_ADD_FAV, 1, getString(R.string.add_favorites));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast works because the menu was registered on the ListView, which supplies
		// AdapterContextMenuInfo with the pressed row's position.
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = mi.position;
		if(item.getItemId() == MENU_REMOVE) {
			ShoutCastData.removeFromRecent(this, mStations[pos]);
			// Reloading after removal keeps mStations and the adapter in step with the stored
			// list; otherwise later positions would point at the removed or shifted station.
			initList();
		} else if(item.getItemId() == MENU_ADD_FAV) {
			ShoutCastData.addStation(this, mStations[pos], true, false);
		}
		
		// Every item is reported as handled, including unknown ids.
		return true;
	}

}
