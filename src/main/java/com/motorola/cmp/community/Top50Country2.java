/*
 * Shows a two-entry menu that chooses between the world top 50 and the by-country list. The launch
 * tags and title come from the tab host's bundle under "com_top50_world/country". Clicking an
 * entry switches the parent tab to the matching tag. onTabSaveInstanceState writes the same keys,
 * so a later getMostRecentState lookup can rebuild this screen.
 */
package com.motorola.cmp.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.activity.MenuActivity;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * UI shown to choose between world top 50 or country top 50. This extends MenuActivity
 * in order to provide the highlighting functionality on a touch.
 */
public class Top50Country2 extends MenuActivity implements TabChildActivity {

	/**
	 * These keys are shared with the callers that fill the launch bundle and with the saved tab
	 * state.
	 */
	public static String KEY_TITLE = "title";
	public static String KEY_TAG_LAUNCH_WORLD = "open_for_world";
	public static String KEY_TAG_LAUNCH_COUTRY = "open_for_countries";
	protected String mLaunchTagWorld, mLaunchTagCountry;
	private String mTitle;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// On create, the most recent saved state is used as a fallback when there are no fresh
		// extras.
		initState(false);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // On resume, only fresh extras are read, so the values set in onCreate stay when there are
	    // none.
	    initState(true);
	    
	}
	/**
	 * onListItemClick looks up the clicked position in a new copy of this list, so position 0 is
	 * the world entry and position 1 is by country.
	 */
	protected List<Integer> getMenuItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.string.all_countries);
		items.add(R.string.by_country);
		return items;
	}

	protected String getTopBarTitle() {
		// The title falls back to the community string when hasChars rejects mTitle, for example
		// when no bundle supplied a title.
		return StringUtilsExtended.hasChars(mTitle) ? mTitle : getString(R.string.pelvazo_community);
	}
	
	private void initState(boolean resume) {
	    Bundle lBundle = ((TabHostActivity)getParent()).getExtras("com_top50_world/country");
        if (lBundle == null && !resume) {
            lBundle = ((TabHostActivity)getParent()).getMostRecentState("com_top50_world/country");
        }
        if (lBundle != null) {
            mLaunchTagWorld = lBundle.getString(KEY_TAG_LAUNCH_WORLD);
            mLaunchTagCountry = lBundle.getString(KEY_TAG_LAUNCH_COUTRY);
            mTitle = lBundle.getString(KEY_TITLE);
            setTitle(mTitle);
        }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String tag = null;
		Bundle b = new Bundle();
		switch (getMenuItems().get(position)) {
		case R.string.all_countries:
			// The world tag can be null if no bundle held one, and then the tag check below skips
			// the tab switch.
			tag = mLaunchTagWorld;
			break;
		case R.string.by_country:
			// The by-country entry always opens the country list. The country launch tag is passed
			// on so that list knows which tab to open once a country is picked.
			tag = "com_top50_countries";
			b.putString(Top50Country3.KEY_TAG_LAUNCH, mLaunchTagCountry);
			break;
		}
		if (tag != null) {
			((MainActivity)getParent()).setCurrentTab(tag, b, false);
		}		
	}

	/* (non-Javadoc)
	 * @see com.pelvazo.common.tabs.TabChildActivity#onTabSaveInstanceState(android.os.Bundle)
	 */
	public void onTabSaveInstanceState(Bundle pOutState) {
	    pOutState.putString(KEY_TAG_LAUNCH_WORLD, mLaunchTagWorld);
        pOutState.putString(KEY_TAG_LAUNCH_COUTRY, mLaunchTagCountry);
        pOutState.putString(KEY_TITLE, mTitle);
	}

	/* (non-Javadoc)
	 * @see com.pelvazo.common.tabs.TabChildActivity#onTabSaveObject()
	 */
	public Object onTabSaveObject() {
		// This screen keeps no state beyond the bundle.
		return null;
	}
	
}
