/*
 * Lists past song identification searches from a fixed array, one row per search. A row's content
 * depends on the search status. Statuses 0 and 1 show a prompt to resend the clip, the time of the
 * last attempt and an error icon. Status 2 shows the first matched song with album art, plus
 * either a count of the further matches or the artist. Row views are inflated once, their child
 * views are cached in a ViewHolder tag, and album art loads through RemoteImageView with its cache
 * enabled.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.text.format.DateUtils;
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
import com.pelvazo.common.partner.songid.SearchResults;

import java.util.Arrays;
import java.util.List;

public class SongIDSearchHistoryAdapter extends BaseAdapter {

    private List<SearchResults> mResults;
    protected LayoutInflater mInflator;
    private Context mCtx;
    
    public SongIDSearchHistoryAdapter(Context ctx, SearchResults[] s) {
        mCtx = ctx;
        mResults = Arrays.asList(s);
        mInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResults result = (SearchResults) getItem(position);
        ViewHolder holder;
        
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflator.inflate(R.layout.songid_result_item, parent, false);
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.text2);
            holder.albumArt = (RemoteImageView) convertView.findViewById(R.id.albumcover);
            holder.errorInd = (ImageView) convertView.findViewById(R.id.img_error);
            // The cache is enabled once when the row is created, and recycled rows keep that
            // setting.
            holder.albumArt.setEnableCacheImage(true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A status other than 0, 1 or 2 matches no case, so a recycled row keeps whatever it
        // displayed last.
        switch (result.status) {
        // failed searches: offer to resend the clip
        case 0:
        case 1:
            holder.text1.setText(R.string.select_to_resend_clip);
            // The relative span uses one-minute resolution (60 * 1000 ms) and no flags; for
            // example, a search five minutes old reads as "5 minutes ago" after the last-attempt
            // label.
            holder.text2.setText(mCtx.getString(R.string.last_attempt) + " " +
                    DateUtils.getRelativeTimeSpanString(result.search_time, System.currentTimeMillis(),
                            60 * 1000, 0));
            holder.text2.setVisibility(View.VISIBLE);
            holder.albumArt.setVisibility(View.GONE);
            holder.errorInd.setVisibility(View.VISIBLE);
            break;
        // song found
        case 2:
            // A found status with an empty results array leaves the row unchanged.
            if (result.results.length > 0) {
                SongInfo song = result.results[0];
                holder.text1.setText(song.title);
                if (result.results.length > 1) {
                    holder.text2.setVisibility(View.VISIBLE);
                    // This counts the matches beyond the first: with 3 results, the plural form is
                    // chosen for 2, and 2 is also the format argument.
                    holder.text2.setText(mCtx.getResources().getQuantityString(R.plurals.N_additional_songs, result.results.length -1, result.results.length -1));
                }
                else if (song.artist != null) {
                    holder.text2.setVisibility(View.VISIBLE);
                    holder.text2.setText(song.artist);
                } else {
                    holder.text2.setVisibility(View.GONE);
                }

                holder.errorInd.setVisibility(View.GONE);
                holder.albumArt.setVisibility(View.VISIBLE);
                
                // When hasChars rejects the URL, a drawable resource is set instead, which
                // replaces any cover left over from a recycled row.
                if (StringUtilsExtended.hasChars(song.album_art_url)) {
                    holder.albumArt.setImageUrl(song.album_art_url, true);
                } else {
                    holder.albumArt.setImageResource(R.drawable.no_coverart_sm);
                }
            }
            break;
        }
        return convertView;
    }

    public class ViewHolder {
        TextView text1;
        TextView text2;
        RemoteImageView albumArt;
        ImageView errorInd;
    }
}
