/*
 * Backs the FM gallery with one TunedStationView card per station, drawn from an array that
 * setStations can swap out at any time.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.motorola.cmp.common.model.FMStation;
import com.motorola.cmp.views.fm.TunedStationView;

/**
 * The preset cards of the FM player's gallery. An item's id is its preset slot (1-based).
 */
public class FMPresetsCardAdapter extends BaseAdapter {
    private final Context mContext;
    private FMStation[] mStations;

    public FMPresetsCardAdapter(Context context, FMStation[] stations) {
        mContext = context;
        mStations = stations;
    }

    /**
     * Calling notifyDataSetChanged makes the gallery re-read the count and rebuild its cards from
     * the new array; without it the old cards would stay on screen.
     */
    public void setStations(FMStation[] stations) {
        mStations = stations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array counts as zero cards, so the gallery asks for no items.
        return mStations == null ? 0 : mStations.length;
    }

    @Override
    public Object getItem(int position) {
        return mStations[position];
    }

    @Override
    public long getItemId(int position) {
        return mStations[position].preset_slot;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already a TunedStationView; null or any other
        // view gets a new card.
        TunedStationView card = convertView instanceof TunedStationView
                ? (TunedStationView) convertView : new TunedStationView(mContext);
        card.setStation(mStations[position]);
        return card;
    }
}
