/*
 * Binds the shared album view base class to this app: it supplies the app name from resources and,
 * when inflated from XML, applies the AlbumView styled attributes for data mode, cache saving and
 * fallback cover art.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.motorola.cmp.R;
import com.pelvazo.common.view.AbsAlbumView;

public class AlbumView extends AbsAlbumView{
	public AlbumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The one- and two-argument constructors can pass null attrs, so styled attributes are
		// read only for XML inflation; otherwise the base class settings stay.
		if(null != attrs){
			loadStyleAttributes(attrs);
		}
	}
	public AlbumView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AlbumView(Context context) {
		this(context, null);
	}
	
	@Override
	protected String getAppName() {
		return getContext().getString(R.string.app_name);
	}
	
	protected void loadStyleAttributes(AttributeSet attrs){
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AlbumView);
		// Each read falls back to its default when the attribute is absent: 3, true and the
		// no_coverart drawable.
		setDataModeFlag(ta.getInt(0, 3));
		setSaveCache(ta.getBoolean(2, true));
		setDefaultArtResId(ta.getResourceId(3, R.drawable.no_coverart));
		ta.recycle();
	}
}
