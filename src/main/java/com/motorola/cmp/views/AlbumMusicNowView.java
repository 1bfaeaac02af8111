/*
 * Album-art view that reads its settings from style attributes and measures itself as a square.
 * The square's size depends on the orientation and on whether extra now-playing buttons are shown.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.pelvazo.common.view.AbsAlbumView;

public class AlbumMusicNowView extends AbsAlbumView {

	public AlbumMusicNowView(Context context) {
		this(context, null);
	}

	public AlbumMusicNowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlbumMusicNowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without XML attributes, none of the three setters is called here.
		if (attrs != null) {
			loadStyleAttributes(attrs);
		}
	}

	@Override
	protected String getAppName() {
		return this.getContext().getString(R.string.app_name);
	}

	protected void loadStyleAttributes(AttributeSet attrs) {
		TypedArray ta = this.getContext().obtainStyledAttributes(attrs,
				R.styleable.AlbumView);
		// Indices 0, 2 and 3 of the AlbumView styleable are read, with defaults 3, true and the
		// no-cover-art drawable; the array is recycled once read.
		setDataModeFlag(ta.getInt(0, 3));
		setSaveCache(ta.getBoolean(2,
				true));
		setDefaultArtResId(ta.getResourceId(
				3,
				R.drawable.no_coverart));
		ta.recycle();
	}

	protected boolean haveExtraNowPlayingButtons() {
		return AppConfigSettings.showExtraNowPlayingButtons();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Examples: in portrait with extra buttons, 480x800 gives 400x400 and 320x800 gives
		// 320x320. In portrait without them, the result is width by width. In landscape, 800x480
		// gives 480x480.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (haveExtraNowPlayingButtons()) {
				// half the height, capped by the width, as a square
				height = (int) (height * 0.5);
				int dim = height > width ? width : height;
				width = dim;
				height = dim;
			} else {
				// Quadratisch
				int dim = width;
				width = dim;
				height = dim;
			}
		} else {
			width = height;
		}
		setMeasuredDimension(width, height);
	}
}
