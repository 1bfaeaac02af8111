/*
 * Array-backed list adapter that shows one row per YouTubeVideo, with a thumbnail, a title, a
 * second line and a star rating. getView inflates a row only when no recycled view is offered and
 * keeps its child views in a ViewHolder tag. It then fills every field for the current video. The
 * second line is the artist when the constructor flag is set, otherwise a localized view count
 * built by getViewsText.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.model.YouTubeVideo;

import java.text.DecimalFormat;
import java.util.Locale;

public class VideoResultsAdapter extends BaseAdapter {

	protected YouTubeVideo[] mVideos;
	protected LayoutInflater mInflator;
	protected Context mCtx;
	private boolean mShowArtist;

	public VideoResultsAdapter(Context ctx, YouTubeVideo[] videos, boolean pShowArtist) {
		this.mVideos = videos;
		this.mInflator = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mCtx = ctx;
		this.mShowArtist = pShowArtist;
	}

	@Override
	public int getCount() {
		return mVideos.length;
	}

	@Override
	public Object getItem(int i) {
		return this.mVideos[i];
	}

	@Override
	public long getItemId(int i) {
		// Positions double as ids, since the array gives no other identifier.
		return i;
	}

	@Override
	public View getView(int i, View oldView, ViewGroup vg) {
		ViewHolder h = new ViewHolder();
		YouTubeVideo video = (YouTubeVideo) getItem(i);
		// Recycled rows already carry their holder as a tag from this branch; fresh rows get one
		// here.
		if (oldView == null) {
			oldView = mInflator.inflate(R.layout.video_row, vg, false);

			h.ratingbar = (RatingBar) oldView.findViewById(R.id.ratingbar);
			h.text1 = (TextView) oldView.findViewById(R.id.text1);
			h.text2 = (TextView) oldView.findViewById(R.id.text2);
			h.thumb = (RemoteImageView) oldView.findViewById(R.id.img_thumb);
			oldView.setTag(h);
		} else {
			h = (ViewHolder) oldView.getTag();
		}

		if (StringUtilsExtended.hasChars(video.thumb_url)) {
			h.thumb.setImageUrl(video.thumb_url, true);
		} else {
			// Passing null clears a recycled row's old thumbnail when this video has no URL.
			h.thumb.setImageUrl(null, false);
		}

		h.text1.setText(video.video_title);
		h.text2.setText(mShowArtist ? video.artist : getViewsText(i));

		// A negative value hides the bar; INVISIBLE rather than GONE keeps its space in the row
		// layout.
		if (mVideos[i].stars < 0) {
			h.ratingbar.setVisibility(View.INVISIBLE);
		} else {
			h.ratingbar.setVisibility(View.VISIBLE);
			h.ratingbar.setRating(video.stars);
		}
		return oldView;
	}
	
	protected String getViewsText(int i) {
		String viewsText;
		// A negative count yields empty text. Otherwise digits are grouped in threes with the
		// default locale's separator, so 1234567 becomes "1,234,567" followed by the views label.
		// The label comes first under the Korean locale.
		if (mVideos[i].views < 0) {
			viewsText = "";
		} else {
			final DecimalFormat formatter = new DecimalFormat("###,###,###");
			if (Locale.getDefault().equals(Locale.KOREA)) {
				viewsText = mCtx.getString(R.string.views) + " "
						+ formatter.format(mVideos[i].views);
			} else {
				viewsText = formatter.format(mVideos[i].views) + " "
						+ mCtx.getString(R.string.views);
			}
		}
		return viewsText;
	}

	public class ViewHolder {
		RemoteImageView thumb;
		TextView text1;
		TextView text2;
		RatingBar ratingbar;
	}
}
