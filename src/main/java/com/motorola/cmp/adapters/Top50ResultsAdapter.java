/*
 * Shows chart videos as rows of a quoted song title, the artist and a remote thumbnail, using the
 * inflater and video array inherited from VideoResultsAdapter. When chart numbers are on, the
 * 1-based position is prefixed, so index 0 with title Song reads #1 "Song".
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.model.YouTubeVideo;

public class Top50ResultsAdapter extends VideoResultsAdapter {

    private boolean mShowChartNumbers;

    public Top50ResultsAdapter(Context ctx, YouTubeVideo[] v,
            boolean pShowChartNumbers) {
        super(ctx, v, false);
        mShowChartNumbers = pShowChartNumbers;
    }

    public View getView(int i, View v, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (v == null) {
            v = mInflator.inflate(R.layout.songid_result_item, parent, false);
            holder.text1 = (TextView) v.findViewById(R.id.text1);
            holder.text2 = (TextView) v.findViewById(R.id.text2);
            holder.thumb = (RemoteImageView) v.findViewById(R.id.albumcover);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // A missing thumbnail URL still resets the image view, since the row may be recycled from
        // a video that had one.
        if (StringUtilsExtended.hasChars(mVideos[i].thumb_url)) {
            holder.thumb.setImageUrl(mVideos[i].thumb_url, true);
        } else {
            holder.thumb.setImageUrl(null, false);
        }
        holder.text1.setText((mShowChartNumbers ? "#" + (i + 1) + " " : "")
                + "\"" + mVideos[i].song_title + "\"");
        holder.text2.setText(mVideos[i].artist);
        return v;
    }
}
