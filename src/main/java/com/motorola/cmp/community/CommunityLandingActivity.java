/*
 * Top-level community menu that builds its rows from string-resource IDs and maps a tapped row to
 * a tab tag on the parent MainActivity. Music maps and hot playlists are added only when their
 * AppConfigSettings flags are on. Because each click calls getMenuItems again, the clicked
 * position indexes a freshly built list. That list matches the displayed rows only while the
 * config flags keep returning the same values. Starting the activity logs a Flurry event.
 */
package com.motorola.cmp.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.activity.MenuActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @class CommunityLandingActivity
 * 
 * The community landing activity is the top level activity inside the
 * "com" tab.
 */

public class CommunityLandingActivity extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected int getLayoutResource() {
        return R.layout.community_landing;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onEvent("community tab");
    }

    /**
     * List of menu item resources to populate the main menu.
     */
    @Override
    protected List<Integer> getMenuItems() {
        // Order matters because onListItemClick looks up a row by its position here; for example,
        // position 1 is always the charts item.
        ArrayList<Integer> result = new ArrayList<Integer>();
        result.add(R.string.song_lyrics_search);
        result.add(R.string.pelvazo_charts);
        if(AppConfigSettings.supportsMaps()){
            result.add(R.string.music_maps);
        }

        if(AppConfigSettings.socialBlippingEnabled()) {
            result.add(R.string.hot_playlists);
        }

       return result;

    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.pelvazo_community);
    }

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String tab = null;
        
        // Any ID without a case leaves tab null, so the click switches no tab.
        switch (getMenuItems().get(position)) {
            case R.string.hot_playlists:
                tab = "com_hotplst_list";
                break;
            case R.string.music_maps:
                tab = "com_maps_list";
                break;
            case R.string.song_lyrics_search:
                tab = "com_search_song_menu";
                break;
            case R.string.pelvazo_charts:
                tab = "com_top50_artist/song";
                break;
            default:
                tab = null;
        }
        // The cast assumes this activity is hosted inside MainActivity's tabs.
        if (tab != null) {
            ((MainActivity)getParent()).setCurrentTab(tab);
        }
    }
}
