package com.motorola.cmp.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.activity.MenuActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * UI shown when menu item is clicked "Top 50". This extends MenuActivity in order to provide
 * highlighting mechanism on touch.
 */
public class Top50MenuActivity extends MenuActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Logged on every start, including returns to this screen, not only on first creation.
		FlurryAgent.onEvent("top 50 songs");
	}

	protected List<Integer> getMenuItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.string.top50_artists);
		items.add(R.string.top50_songs);
		return items;
	}
	
	protected String getTopBarTitle() {
		return getString(R.string.top50);
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Bundle b = new Bundle();
		// Rows follow the order of getMenuItems: artists first, songs second.
		switch (getMenuItems().get(position)) {
		case R.string.top50_artists:
			FlurryAgent.onEvent("top 50 all");
			// The artists chart is always opened for the US country code.
			b.putString(Top50Country3.KEY_COUNTRY_CODE, "US");
			((MainActivity)getParent()).setCurrentTab("artists_top50", b, false);
			break;
			
		case R.string.top50_songs:
			FlurryAgent.onEvent("top 50 by country");

			// Both choices on the next screen, world and by country, end on the top 50 songs tab.
			// The title shown there is the songs label.
			b.putString(Top50Country2.KEY_TAG_LAUNCH_WORLD, "pls_top50");
			//the country choice also leads to the top 50 songs tab
			b.putString(Top50Country2.KEY_TAG_LAUNCH_COUTRY, "pls_top50");
			b.putString(Top50Country2.KEY_TITLE, getString(R.string.top50_songs));
			((MainActivity)getParent()).setCurrentTab("com_top50_world/country", b, false);
			break;

		}	
	}
	
}
