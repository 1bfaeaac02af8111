/*
 * Top-level internet radio menu: a fixed list of seven entries whose clicks, by position, switch
 * the parent MainActivity to other tabs with argument bundles, open a search dialog, or view the
 * service's website. On creation, if the "radio_sc" tab extras carry a station under
 * KEY_SHOUTCAST_STATION, playback starts at once. The entry order in initList and the case numbers
 * in onListItemClick must match.
 */
package com.motorola.cmp.radio.shoutcast;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.dialog.TextEntryDialog;
import com.pelvazo.common.model.ShoutCastStation;
import com.pelvazo.common.tabs.TabHostActivity;

import java.util.ArrayList;
import java.util.List;

public class ShoutCastMainActivity extends ListActivity {
	/**
	 * Key under which callers pass a parcelable station in the "radio_sc" tab extras.
	 */
	public static final String KEY_SHOUTCAST_STATION = "shoutcast_station";
	
	private static final int REQ_SEARCH = 32443;
	/**
	 * The context menu adds a remove entry only when this is true and the pressed row is 0.
	 */
	private boolean mShowVid = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		ImageView branding = (ImageView) findViewById(R.id.logo_image);
		branding.setImageResource(R.drawable.shoutcast_logo);
		branding.setVisibility(View.VISIBLE);
		initList();
		ActivityGroup parent = (ActivityGroup) getParent();
		parent.setTitle(R.string.internet_radio);

        // Sent on every creation; onStart sends a separate event each time the screen starts.
        FlurryAgent.onEvent("Shoutcast Menu");
        
        // Start playing the ShoutCast station passed in the tab extras, if any.
	    Bundle b = ((TabHostActivity)getParent()).getExtras("radio_sc");
	    if(b != null) {
	    	// Without extras or without the key, the menu is simply shown and nothing plays.
	    	if(b.containsKey(KEY_SHOUTCAST_STATION)) {
	    		ShoutCastStation station = b.getParcelable(KEY_SHOUTCAST_STATION);
	    		((MainActivity) getParent()).startPlayingShoutCast(station);
	    	}
	    }
	}

	@Override
	protected void onStart() {
		super.onStart();
        FlurryAgent.onEvent("radio tab");
	}

	private void initList() {

		// This order fixes positions 0 to 6 used by the switch in onListItemClick; inserting or
		// reordering entries requires renumbering those cases.
		List<String> opts = new ArrayList<String>();
		opts.add(getString(R.string.sc_menu_favorites));
		opts.add(getString(R.string.sc_menu_popular));
		opts.add(getString(R.string.sc_menu_top_genres));
		opts.add(getString(R.string.sc_menu_genres));
		opts.add(getString(R.string.sc_menu_recent));
		opts.add(getString(R.string.sc_menu_search));
		opts.add(getString(R.string.about_sc));
		
		ArrayAdapter <String> adapter = new ArrayAdapter<String>(this,
				R.layout.list_item, R.id.text1, opts);
		setListAdapter(adapter);
	}
	
	private void goBack() {
		((MainActivity) getParent()).goBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack();
			rval = true;
		} else {
			rval = super.onKeyDown(keyCode, event);
		}
		return rval;
	}
	
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		switch(position) {
		case 0:
			((MainActivity) getParent()).setCurrentTab("radio_sc_favs");
			break;
		case 1:
			Bundle b = new Bundle();
			// Popular reuses the stations tab with genre "Top500" and a limit of 100, the same tab
			// a genre click opens.
			b.putString("genre", "Top500");
			b.putInt("limit", 100);
			((MainActivity) getParent()).setCurrentTab("radio_sc_stations", b, false);
			break;
		case 2:
			b = new Bundle();
			// Same string as ShoutCastGenresActivity.KEY_TW_GENRES. Case 3 passes no bundle, so
			// the genres screen falls back to false unless it restores saved state.
			b.putBoolean("tw_genres", true);
			((MainActivity) getParent()).setCurrentTab("radio_sc_genres", b, false);
			break;
		case 3:
			((MainActivity) getParent()).setCurrentTab("radio_sc_genres");
			break;
		case 4:
			((MainActivity) getParent()).setCurrentTab("radio_sc_recent");
			break;
		case 5:
			// The label names the edit field and is also the lookup key for getFieldValue, so both
			// must use the same string.
			final String lLabel = getString(R.string.search);
			final TextEntryDialog lDialog = new TextEntryDialog(this);
			new TextEntryDialog.Builder(lDialog).addEditField(lLabel).setTitle(R.string.sc_search).setPositive(
					R.string.ok, new Runnable() {
						public void run() {
							String lSearchQuery = lDialog.getFieldValue(lLabel);
							// Only a query that passes hasChars opens the stations tab; otherwise
							// the dialog closes and nothing happens.
							if (StringUtilsExtended.hasChars(lSearchQuery)) {
								Bundle b = new Bundle();
								b.putString("search", lSearchQuery);
								((MainActivity) getParent()).setCurrentTab("radio_sc_stations", b, false);
							}
						}
					}).setNegative(R.string.cancel, null).show();

			break;
		case 6:
			// Hands the site address to whatever activity handles ACTION_VIEW for it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.shoutcast.com/"));
			startActivity(i);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast assumes the menu was raised from this list view, which supplies the row
		// position.
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if(pos == 0 && mShowVid) { // 0 == FAVORITES
			menu.add(0, Menu.FIRST, 0, getString(R.string.remove));
		}
	}
}
