/*
 * Opens a video by id in an app that handles vnd.youtube: links, showing a short notice when the
 * id is null or empty and a long one when no app can handle the link.
 */
package com.motorola.cmp.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.cmp.R;

public class LaunchUtil {
	public static void launchYoutube(Context context, String videoId) {
		if(TextUtils.isEmpty(videoId)) {
			//No videos, do message
			Toast.makeText(context, R.string.top50_no_videos, Toast.LENGTH_SHORT).show();
		} else {
			//Do youtube
			FlurryAgent.onEvent("launch youtube");
			try {
				Intent youTubeIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("vnd.youtube:" + videoId));
				context.startActivity(youTubeIntent);
			} catch (ActivityNotFoundException e) {
			    Toast.makeText(context, context.getString(R.string.no_youtube_found),Toast.LENGTH_LONG).show();
			}		
		}
	}
}
