/*
 * Shows a friend's avatar fetched from the friend's thumbnail URL, with a bundled default bitmap
 * until it loads, and stores the finished bitmap back on that Friend object.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.motorola.cmp.R;
import com.pelvazo.common.community.Friend;

public class AvatarView extends RemoteImageView {

	private Friend mFriend;
	
	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDefaultImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default));
	}
	
	public void setFriend(Friend friend, boolean download){
		// Null friend throws here before mFriend changes.
		setImageUrl(friend.thumbnail_url, download);
		mFriend = friend;
	}

	@Override
	protected void onDownloadFinished() {
		super.onDownloadFinished();
		// Copies the loaded bitmap onto the friend last passed to setFriend, if both exist.
		if (mRemoteImg != null && mFriend != null) {
			mFriend.thumnail_bitmap = mRemoteImg;
		}
	}
	
}
