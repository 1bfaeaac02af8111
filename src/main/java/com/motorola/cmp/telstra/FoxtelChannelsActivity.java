/*
 * Menu screen listing six Foxtel music channels, built on MenuActivity. getMenuItems and
 * getMenuIcons return parallel lists of string and drawable resource ids, and a click resolves the
 * channel's name and hands it to TelstraUtils.launchFoxtelChannel.
 */
package com.motorola.cmp.telstra;

import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.MenuActivity;

import java.util.ArrayList;
import java.util.List;

public class FoxtelChannelsActivity extends MenuActivity {
    
    @Override
    protected String getTopBarTitle () {
        return getString(R.string.music_videos);
    }
    
    @Override
    protected List<Integer> getMenuItems() {
        // The order here must match getMenuIcons index by index, because position i pairs label i
        // with icon i.
        List<Integer> items = new ArrayList<Integer>();
        items.add(R.string.channel_v);
        items.add(R.string.channel_v_hits);
        items.add(R.string.channel_max);
        items.add(R.string.channel_mtv);
        items.add(R.string.channel_tmf);
        items.add(R.string.channel_cmc);
        return items;
    }

    @Override
    protected List<Integer> getMenuIcons () {
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.foxtel_v);
        icons.add(R.drawable.foxtel_v_hits);
        icons.add(R.drawable.foxtel_max);
        icons.add(R.drawable.foxtel_mtv);
        icons.add(R.drawable.foxtel_tmf);
        icons.add(R.drawable.foxtel_cmc);
        return icons;
    }

    @Override
    protected int getIconAlignment() {
        return ICONS_ALIGN_LEFT;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list is rebuilt on each click, and the position maps to the same index; the
        // channel's display string is what gets sent to the launcher.
        int which = (Integer)getMenuItems().get(position);
        String channel = getString(which);
        TelstraUtils.launchFoxtelChannel(this, channel);
    }
}
