/*
 * Lists song ID matches as rows of title, artist and album art, using the same row layout as the
 * video results. A new row is inflated once, its views are kept in a private ViewHolder set as the
 * tag, and its error icon is hidden at that point. A recycled row only has its text and art bound
 * again.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.model.SongInfo;

/**
 * The matches of one song ID search, in the given order: title, artist and album art.
 */
public class SongIDResultsAdapter extends BaseAdapter {

    /**
     * Set once in the constructor; getCount reads its length directly, so a null array cannot be
     * passed.
     */
    private final SongInfo[] mResults;
    private final LayoutInflater mInflator;

    public SongIDResultsAdapter(Context ctx, SongInfo[] results) {
        mResults = results;
        mInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mResults.length;
    }

    @Override
    public Object getItem(int position) {
        return mResults[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflator.inflate(R.layout.songid_result_item, parent, false);
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.text2);
            holder.albumArt = (RemoteImageView) convertView.findViewById(R.id.albumcover);
            holder.albumArt.setEnableCacheImage(true);
            // every row here is a match
            ((ImageView) convertView.findViewById(R.id.img_error)).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SongInfo song = mResults[position];
        holder.text1.setText(song.title);
        holder.text2.setText(song.artist);
        // Without an art URL the placeholder drawable is set, which replaces any art a recycled
        // row still shows.
        if (StringUtilsExtended.hasChars(song.album_art_url)) {
            holder.albumArt.setImageUrl(song.album_art_url, true);
        } else {
            holder.albumArt.setImageResource(R.drawable.no_coverart_sm);
        }
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        TextView text1;
        TextView text2;
        RemoteImageView albumArt;
    }
}
