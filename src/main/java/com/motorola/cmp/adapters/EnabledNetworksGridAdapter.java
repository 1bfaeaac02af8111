/*
 * Fills a grid with one icon per enabled social network. The network array is taken from
 * SocialNetworkUtil only in the constructor, so this adapter does not see later changes to the
 * enabled set.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.motorola.cmp.R;
import com.motorola.cmp.community.external.SocialNetwork;
import com.motorola.cmp.preferences.SocialNetworkUtil;

public class EnabledNetworksGridAdapter extends BaseAdapter {
	private Context mContext;
	private SocialNetwork[] mNetworks;
	private LayoutInflater mInflator;
	
	public EnabledNetworksGridAdapter(Context ctx) {
		mContext = ctx;
		mNetworks = SocialNetworkUtil.getEnabledNetworks(mContext);
		mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A null network array counts as zero cells.
		return (mNetworks == null ? 0 : mNetworks.length);
	}

	@Override
	public Object getItem(int position) {
		return (position < getCount() ? mNetworks[position] : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ImageView iv;
		
		//if no view recycle, get a new one:
		if (v == null) {
			v = mInflator.inflate(R.layout.generic_image, parent, false);
			// The tag holds the ImageView itself rather than a holder object, and getView reads it
			// back for both new and recycled cells.
			v.setTag(v.findViewById(R.id.img_icon));
		}

		iv = (ImageView) v.getTag();
		
		// The icon bitmap is requested from the network each time a cell is bound.
		Bitmap bm = ((SocialNetwork) getItem(position)).getIconBitmap(mContext);
		iv.setImageBitmap(bm);
		
		return v;
	}

}
