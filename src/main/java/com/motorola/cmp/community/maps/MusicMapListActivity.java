/*
 * Lists the places the music-map tab can open: a "playing near you" entry followed by fixed
 * cities, with cities in the device's country sorted first. Choosing the first entry switches to
 * the map tab without arguments. Choosing a city switches to it with that city's coordinates as
 * strings under the latitude and longitude keys that MusicMapActivity parses.
 */
package com.motorola.cmp.community.maps;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.MenuActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicMapListActivity extends MenuActivity
{
    private ArrayList<Location> mLocations = new ArrayList<Location>();
    private String mRegion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Country code of the current locale, such as "US"; compareTo uses it to move matching
        // cities to the front.
        mRegion = getResources().getConfiguration().locale.getCountry();
        mLocations.add(new Location(R.string.playing_in_usa_los_angeles, "34.020795", "-118.232117", "US"));
        mLocations.add(new Location(R.string.playing_in_taiwan_taipei_city, "25.091075", "121.559834", "TW"));
        mLocations.add(new Location(R.string.playing_in_usa_new_york_city, "40.716480", "-73.975680", "US"));
        mLocations.add(new Location(R.string.playing_in_france_paris, "48.851690", "2.348720", "FR"));
        mLocations.add(new Location(R.string.playing_in_russia_moscow, "55.729820", "37.623150", "RU"));
        mLocations.add(new Location(R.string.playing_in_china_beijing, "39.888665", "116.356201", "CN"));
        mLocations.add(new Location(R.string.playing_in_mexico_mexico_city, "19.4342", "-99.1386", "MX"));
        // Collections.sort is stable, so cities keep their insertion order within each group; with
        // a US locale, Los Angeles and New York come first.
        Collections.sort(mLocations);
    }
    
    @Override
    protected List<Integer> getMenuItems()
    {
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(R.string.playing_near_you);
        for (Location location : mLocations)
        {
            items.add(location.nameId);
        }
        return items;
    }

    @Override
    protected String getTopBarTitle()
    {
        return getString(R.string.music_maps);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // Position 0 is the near-you entry, so city positions are shifted by one when indexing
        // mLocations.
        if (getMenuItems().get(position) == R.string.playing_near_you)
        {
            ((MainActivity) getParent()).setCurrentTab("com_maps");            
        }
        else
        {
            Location location = mLocations.get(position - 1);
            openMap(location.latitude, location.longitude);
        }
    }
    
    private void openMap(String latitude, String longitude)
    {
        // The coordinates travel as the original strings, not parsed numbers.
        Bundle args = new Bundle();
        args.putString("latitude", latitude);
        args.putString("longitude", longitude);
        ((MainActivity) getParent()).setCurrentTab("com_maps", args, false);
    }
    
    private class Location implements Comparable<Location>
    {
        public final int nameId;
        public final String latitude;
        public final String longitude;
        public final String region;
        
        public Location(int nameId, String latitude, String longitude, String region)
        {
            this.nameId = nameId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.region = region;
        }

        @Override
        public int compareTo(Location another)
        {
            // Orders only by whether a region equals the device's region; pairs in the same
            // region, and pairs where neither matches, compare as equal.
            if (region.equals(another.region))
            {
                return 0;
            }
            if (region.equals(mRegion))
            {
                return -1;
            }
            if (mRegion.equals(another.region))
            {
                return 1;
            }
            return 0;
        }
    }
}
