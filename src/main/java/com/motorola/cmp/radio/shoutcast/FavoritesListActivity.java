/*
 * Lists the Shoutcast stations marked as favorites, reloading them from ShoutCastData on every
 * onResume so that changes made elsewhere appear. Tapping a station plays it through the parent
 * MainActivity when the device is online and records a listen through addStation. The long-press
 * context menu unmarks the station as a favorite and reloads the list. Back is passed to the
 * parent's goBack because the activity lives inside an ActivityGroup. mStations is the array
 * behind the adapter, so list positions index it directly.
 */
package com.motorola.cmp.radio.shoutcast;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.ShoutCastStationsAdapter;
import com.motorola.cmp.common.AndroidUtils;
import com.pelvazo.common.model.ShoutCastStation;

public class FavoritesListActivity extends ListActivity {

    
    private static final int MENU_REMOVE = 1;
    /**
     * Same array handed to the adapter; it is null when there are no favorites, because
     * getFavorites returns null instead of an empty array.
     */
    private ShoutCastStation[] mStations;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        ImageView branding = (ImageView)findViewById(R.id.logo_image);
        branding.setImageResource(R.drawable.shoutcast_logo);
        branding.setVisibility(View.VISIBLE);
        ((ActivityGroup)getParent()).setTitle(getString(R.string.sc_menu_favorites));
        ((TextView)findViewById(android.R.id.empty)).setText(getString(R.string.sc_favorites_empty));
        ((TextView)getListView().getEmptyView()).setGravity(Gravity.CENTER);
        // A long-press on any row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
    /**
     * A null adapter makes the ListActivity show the centered empty-view text set up in onCreate.
     */
    private void initList() {
        mStations = ShoutCastData.getFavorites(this);
        if (mStations != null) {
            ShoutCastStationsAdapter adapter = new ShoutCastStationsAdapter(this, mStations);
            setListAdapter(adapter);
        } else {
            setListAdapter(null);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // An offline tap only shows a toast; nothing is played or recorded.
        if (!AndroidUtils.isOnline(this)) {
            Toast.makeText(this, R.string.communications_error, Toast.LENGTH_LONG).show();
        } else {
            ShoutCastStation station = mStations[position];
            ((MainActivity)getParent()).startPlayingShoutCast(station);
            // favorite=false and listened_to=true: an existing row keeps its favorite flag and
            // only last_listen_date is refreshed, so the station moves to the top of the list on
            // the next reload.
            ShoutCastData.addStation(this, station, false, true);
        }
    }
    
    private void goBack() {
        ((MainActivity)getParent()).goBack();
    }
    /**
     * Consumes Back so the parent activity decides where to navigate.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_REMOVE, 0 , getString(R.string.remove));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu was registered on this ListView, so the info is adapter info and position
        // indexes mStations.
        int pos = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        
        switch (item.getItemId()) {
            case MENU_REMOVE:
                // Removal looks the station up by tune_url; initList then re-reads the favorites,
                // and after the last one is removed mStations becomes null.
                ShoutCastData.removeFromFavorites(this, mStations[pos]);
                initList();
                break;
        }
        return true;
    }
    
    /**
     * Reloading here rather than in onCreate picks up favorites that changed while this activity
     * was not visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initList();
    }
}
