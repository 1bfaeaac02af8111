// Stand-in for the phone vendor's DRM wrapper, which marks a song whose DRM licence has expired
// (replaces its title in the media store). No DRM support here: the check reports nothing done.
package com.motorola.wrapper;

import android.content.Context;
import android.net.Uri;

public class MotoSKTWrapper {

	/** Returns whether the title was replaced; never, without the vendor DRM. */
	public static boolean replaceTitle2ExpiredTitle(Context context, Uri uri, String title) {
		return false;
	}
}
