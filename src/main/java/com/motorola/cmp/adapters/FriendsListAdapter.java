/*
 * Lists friends from an array, showing each one's handle, a now-playing marker and an avatar. The
 * default avatar bitmap is decoded once in the constructor and given to the AvatarView of each
 * newly inflated row. A holder in the row's tag carries the views when rows are recycled.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.pelvazo.common.community.Friend;
import com.motorola.cmp.views.AvatarView;

public class FriendsListAdapter extends BaseAdapter {
	private Friend[] mFriends;
	protected LayoutInflater mInflator;
	private Bitmap mDefAvatar;

	public class ViewHolder {
		public TextView name;
		public ImageView status;
		public AvatarView avatar;
	}

	public FriendsListAdapter(Context ctx, Friend[] friends) {
		mFriends = friends;
		mInflator = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefAvatar = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.avatar_default);
	}

	@Override
	public int getCount() {
		// A null array is treated as an empty list.
		return mFriends == null ? 0 : mFriends.length;
	}

	@Override
	public Object getItem(int pos) {
		return mFriends[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		Friend f = (Friend) getItem(pos);
		ViewHolder holder;

		if (v == null) {
			holder = new ViewHolder();

			v = mInflator.inflate(R.layout.friend_row, parent, false);
			holder.avatar = (AvatarView) v.findViewById(R.id.avatar);
			holder.name = (TextView) v.findViewById(R.id.text1);
			holder.status = (ImageView) v.findViewById(R.id.img_tuned);

			holder.avatar.setDefaultImageBitmap(mDefAvatar);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// INVISIBLE rather than GONE keeps the marker's space, so names line up whether or not the
		// friend is playing.
		holder.status.setVisibility(f.cur_playing ? View.VISIBLE : View.INVISIBLE);
		holder.name.setText(f.handle);

		// A friend whose thumbnail bitmap is already held gets it set directly; otherwise the
		// friend is handed to the AvatarView with false.
		if (f.thumnail_bitmap == null) {
			holder.avatar.setFriend(f, false);
		} else {
			holder.avatar.setFinalImage(f.thumnail_bitmap);
		}

		return v;
	}
}
