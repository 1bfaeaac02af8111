/*
 * Shows each video result as a row with its title, an optional description and a thumbnail loaded
 * from its URL. getView inflates the row layout only for a new row and keeps its three child views
 * in a ViewHolder set as the view's tag. A recycled row reads that holder back from the tag, so
 * every recycled view must come from this adapter.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.model.Video;

/**
 * Adapter over a fixed array of third-party search results. The row id is the array index.
 */
public class GoTvSearchResultsListAdapter extends BaseAdapter {

    /**
     * Set once in the constructor; getCount reads its length directly, so it must not be null.
     */
    protected Video[] mVideos;
    protected LayoutInflater mInflator;

    public GoTvSearchResultsListAdapter(Context ctx, Video[] videos) {
        this.mVideos = videos;
        // The inflater comes from the context's system service and is reused for every new row.
        this.mInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mVideos.length;
    }

    @Override
    public Object getItem(int i) {
        return mVideos[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = mInflator.inflate(R.layout.songid_result_item, parent, false);
            holder = new ViewHolder();
            holder.text1 = (TextView) view.findViewById(R.id.text1);
            holder.text2 = (TextView) view.findViewById(R.id.text2);
            holder.imageView = (RemoteImageView) view.findViewById(R.id.albumcover);
            // Set once, when the row is inflated, so recycled rows keep the cache setting.
            holder.imageView.setEnableCacheImage(true);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Video result = mVideos[i];
        holder.text1.setText(result.video_title);
        // Visibility is set in both branches because a recycled row keeps whatever state its last
        // video left.
        if (StringUtilsExtended.hasChars(result.video_description)) {
            holder.text2.setVisibility(View.VISIBLE);
            holder.text2.setText(result.video_description);
        } else {
            holder.text2.setVisibility(View.GONE);
        }

        // Recycled rows would keep the previous thumbnail, so it is cleared when there is no URL.
        if (StringUtilsExtended.hasChars(result.thumb_url)) {
            holder.imageView.setImageUrl(result.thumb_url, true);
        } else {
            holder.imageView.setImageUrl(null, false);
        }
        return view;
    }

    /**
     * Holds the row's views so a recycled row can be rebound without calling findViewById again.
     */
    public class ViewHolder {
        TextView text1;
        TextView text2;
        RemoteImageView imageView;
    }
}
