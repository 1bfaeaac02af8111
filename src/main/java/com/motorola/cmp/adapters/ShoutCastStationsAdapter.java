/*
 * Shows ShoutCast stations in three-line rows (name, optional current title, and listener count
 * with bitrate) and filters them by a case-insensitive substring match. The constructor wraps the
 * given array as the visible list. The first filter pass copies that list into mOrigStations, and
 * every later pass filters that copy, so an empty constraint brings the full set back.
 * publishResults replaces the visible list, which getCount, getItem, getItemId and useFastScroller
 * then read.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.views.FastScrollView;
import com.pelvazo.common.model.ShoutCastStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShoutCastStationsAdapter extends BaseAdapter implements FastScrollView.FastScrollableAdapter, Filterable {

    /**
     * The list currently shown; it starts as a fixed-size view of the constructor array and is
     * replaced by each published filter result.
     */
    private List<ShoutCastStation> mStations;
    protected LayoutInflater mInflator;
    /**
     * Guards the copies made into and out of mOrigStations while filtering.
     */
    private final Object mLock = new Object();
    private final Context mCtx;
    /**
     * The unfiltered stations, captured on the first filter run and not reassigned after that.
     */
    private ArrayList<ShoutCastStation> mOrigStations;
    private StationFilter mFilter;

    public ShoutCastStationsAdapter(Context ctx, ShoutCastStation[] s) {
        mStations = Arrays.asList(s);
        mInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCtx = ctx;
    }

    @Override
    public int getCount() {
        return mStations.size();
    }

    @Override
    public Object getItem(int position) {
        return mStations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the station itself rather than its position, so they stay the same after
        // filtering.
        return mStations.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShoutCastStation station = (ShoutCastStation) getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflator.inflate(R.layout.shoutcast_row, parent, false);
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.text2);
            holder.text3 = (TextView) convertView.findViewById(R.id.text3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text1.setText(station.name);

        // Visibility is set on both branches because a recycled row may still hold the previous
        // station's state.
        if (station.currentTitle != null) {
            holder.text2.setVisibility(View.VISIBLE);
            holder.text2.setText(station.currentTitle);
        } else {
            holder.text2.setVisibility(View.GONE);
        }

        
        // The listener count appears only when it is positive; for example, 120 listeners at 128
        // gives "120 <listeners>, 128 <kbps>" using the localized words, and otherwise only the
        // bitrate and unit are shown.
        if (station.listener_count > 0) {
            holder.text3.setText(station.listener_count + " " + mCtx.getString(R.string.listeners) + ", " + station.bitrate
                    + " " + mCtx.getString(R.string.kbps));
        } else {
            holder.text3.setText(station.bitrate + " " + mCtx.getString(R.string.kbps));
        }

        return convertView;
    }

    public class ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
    }

    @Override
    public int getAlphaIndex(char letter) {
        return 0;
    }

    @Override
    public char getFirstLetter(int pos) {
        // Returns char 0 for every position, so station names supply no fast-scroll letter.
        return 0;
    }

    @Override
    public int getTopOffset() {
        return 0;
    }

    @Override
    public boolean supportsAlphaJumping() {
        return false;
    }

    @Override
    public boolean useFastScroller() {
        // A null list counts as too short; 25 or more stations turn the scroller on.
        return mStations == null ? false : mStations.size() >= 25;
    }

    @Override
    public Filter getFilter() {
        // One filter is created on the first request and reused for later calls.
        if (mFilter == null) {
            mFilter = new StationFilter();
        }

        return mFilter;
    }

    private class StationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first call runs before any result is published, so the copy holds the full list
            // from the constructor.
            if (mOrigStations == null) {
                synchronized (mLock) {
                    mOrigStations = new ArrayList<ShoutCastStation>(mStations);
                }
            }

            // A null or empty constraint publishes a fresh copy of every original station rather
            // than the snapshot itself, so changes to the visible list cannot reach the snapshot.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    ArrayList<ShoutCastStation> list = new ArrayList<ShoutCastStation>(mOrigStations);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Despite the parameter name, the match is a substring test on each station's
                // lowercased toString; for example, "rock" matches a station whose text is
                // "Classic Rock FM".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<ShoutCastStation> values = mOrigStations;
                final int count = values.size();

                // The list is sized for the case where every station matches.
                ArrayList<ShoutCastStation> newValues = new ArrayList<ShoutCastStation>(count);

                for (int i = 0; i < count; i++) {
                    ShoutCastStation value = values.get(i);
                    String valueText = value.toString().toLowerCase();

                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    } 
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filter framework runs this on the UI thread after performFiltering, and the
            // visible list becomes the filtered list.
            mStations = (List<ShoutCastStation>) results.values;
            // An empty result invalidates the data set instead of only signalling a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
