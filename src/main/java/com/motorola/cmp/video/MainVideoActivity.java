/*
 * Builds the video tab's menu from configuration and device state: a YouTube search entry when
 * supported, the video library always, a GoTV channels entry when GoTVUtils reports at least one
 * channel, and an operator entry when the network operator code equals TELSTRA_MCC_MNC. Both flags
 * are set once in onCreate, and getMenuItems and getMenuIcons test the same conditions in the same
 * order, so labels and icons line up by index. A click maps the label at the clicked position to a
 * tab switch, or for the operator entry to a view intent for TELSTRA_URI.
 */
package com.motorola.cmp.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.activity.MenuActivity;
import com.pelvazo.common.thirdparty.GoTVUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Config-based activity that shows the video actions
 */
public class MainVideoActivity extends MenuActivity {

    /**
     * getNetworkOperator returns the registered network's MCC plus MNC, and it is compared with
     * this string exactly.
     */
    private static final String TELSTRA_MCC_MNC = "50501";
    private static final Uri TELSTRA_URI = Uri.parse("http://waprd.telstra.com/redirect?target=tv-tsm");
    
    private boolean mGoTvAvailable = false;
    private boolean mTelstraAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        // Foxtel entry is offered only on the Telstra network
        mGoTvAvailable = GoTVUtils.getChannelCount(this) > 0;
        // An empty or different operator code keeps the operator entry hidden.
        mTelstraAvailable = TELSTRA_MCC_MNC.equals(telMgr.getNetworkOperator());
    }
    
    @Override
    protected List<Integer> getMenuItems() {
        // The order here sets the row positions that onListItemClick relies on.
        ArrayList<Integer> items = new ArrayList<Integer>();
        
        if (AppConfigSettings.supportsYouTube()) {
            items.add(R.string.search_music_videos);
        }
        items.add(R.string.my_video_library);
        if (mGoTvAvailable) {
            items.add(R.string.gotv_channels);
        }
        if (mTelstraAvailable) {
            items.add(R.string.gotv_foxtel);
        }
        
        return items;
    }
    
    @Override
    protected String getTopBarTitle() {
        return getString(R.string.music_videos);
    }

    @Override
    protected List<Integer> getMenuIcons() {
        ArrayList<Integer> icons = new ArrayList<Integer>();
        
        if (AppConfigSettings.supportsYouTube()) {
            icons.add(R.drawable.logo_youtube);
        }
        // The placeholder icon keeps the library row aligned with its label.
        icons.add(R.drawable.empty);
        if (mGoTvAvailable) {
            icons.add(R.drawable.logo_gotv);
        }
        if (mTelstraAvailable) {
            icons.add(R.drawable.foxtel);
        }
        return icons;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // The rebuilt list gives the label at the clicked row; this matches the shown list because
        // the flags do not change after onCreate.
        switch (getMenuItems().get(position)) {
        case R.string.search_music_videos:
            ((MainActivity)getParent()).setCurrentTab("video_search");
            break;
        case R.string.my_video_library:
            ((MainActivity)getParent()).setCurrentTab("video_library");
            break;
        case R.string.gotv_channels:
            ((MainActivity)getParent()).setCurrentTab("video_gotv_channels");
            break;
        case R.string.gotv_foxtel:
            Intent i = new Intent(Intent.ACTION_VIEW, TELSTRA_URI);
            // Opens TELSTRA_URI in an external viewer as a new task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            break;
        default:
        }
    }

    @Override
    public boolean shouldCatchBack() {
        // This tab does not intercept the back key.
        return false;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Logs an analytics event each time the tab starts.
        FlurryAgent.onEvent("video tab");
    }
}
