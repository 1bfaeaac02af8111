/*
 * Extends the icon list with one highlighted row: setCurrentlyPlaying records a position and
 * refreshes, and getView shows that row's playing icon in place of its normal one. Items must be
 * HomeListItem instances, since getView casts each one. Rows use home_list_item whatever layout id
 * the base adapter holds.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;

public class HomeListAdapter extends IconifiedListAdapter {

	/**
	 * -1 marks no row as playing, since no position matches it.
	 */
	private int mCurPlaying = -1;

	public HomeListAdapter(Context ctx) {
		super(ctx);
	}

	public void setCurrentlyPlaying(int position) {
		mCurPlaying = position;
		notifyDataSetChanged();
	}

	public static class HomeListItem extends ListItem {
		public Drawable playing_image = null;

		public HomeListItem(Context ctx, int icon, int play_icon, int label) {
			super(ctx, icon, label);
			// A play_icon of 0 or below leaves playing_image null, so that row shows no icon while
			// it is marked playing.
			if (play_icon > 0) {
				playing_image = ctx.getResources().getDrawable(play_icon);
			}
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		HomeListItem hli = (HomeListItem) getItem(position);
		ImageView img;
		TextView txt;

		if (v == null) {
			v = mInflator.inflate(R.layout.home_list_item, parent, false);
		}

		img = (ImageView) v.findViewById(R.id.img_icon);
		if (hli.image != null) {
			if (mCurPlaying == position) {
				img.setImageDrawable(hli.playing_image);
			} else {
				img.setImageDrawable(hli.image);
			}
		} else {
			// blank image so that all labels will be aligned
			img.setImageResource(R.drawable.empty);
		}

		txt = (TextView) v.findViewById(R.id.text1);
		txt.setText(hli.label);

		return v;
	}
}
