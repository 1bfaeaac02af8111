/*
 * Sends player status to an external package by broadcast intent, and can launch that package or
 * open its market search page. Whether the package is installed and recent enough is cached in a
 * shared static field. getInstalledState fills that field with a package-manager scan the first
 * time or on request. broadcastStatus sends only when the cached state is INST_GOOD, mapping
 * MPDStatus fields to the broadcast's state, mode, text, timing and image extras.
 */
package com.pelvazo.common.flyscreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pelvazo.common.AlbumArt;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.Song;

import java.util.List;

public class FlyScreenHelper {
	public static final String INTENT_VIDEOS = "com.pelvazo.lyricplayer.android.intent.VIDEOS";
	public static final String INTENT_LIBRARY = "com.pelvazo.lyricplayer.android.intent.LIBRARY";
	public static final String INTENT_PELVAZO = "com.flydroid.FlyScreen.intent.PELVAZO";
	public static final String INTENT_MAPS = "com.pelvazo.lyricplayer.android.intent.MAPS";

	public static final String EVENT_NEXT = "com.pelvazo.lyricplayer.android.event.NEXT";
	public static final String EVENT_PREVIOUS = "com.pelvazo.lyricplayer.android.event.PREVIOUS";
	public static final String EVENT_PLAY = "com.pelvazo.lyricplayer.android.event.PLAY";
	public static final String EVENT_SKIP = "com.pelvazo.lyricplayer.android.event.SKIP";
	public static final String EVENT_PAUSE = "com.pelvazo.lyricplayer.android.event.PAUSE";
	public static final String EVENT_STATUS_QUERY = "com.pelvazo.lyricplayer.android.event.STATUS_Q";
	public static final String EVENT_STATUS_UPDATE = "com.pelvazo.lyricplayer.android.event.STATUS_U";

	public static final String KEY_IMAGE = "com.pelvazo.lyricplayer.android.key.IMAGE";
	public static final String KEY_STATE = "com.pelvazo.lyricplayer.android.key.PLAYING";
	public static final String KEY_ARTIST = "com.pelvazo.lyricplayer.android.key.ARTIST";
	public static final String KEY_TITLE = "com.pelvazo.lyricplayer.android.key.TITLE";
	public static final String KEY_LENGTH = "com.pelvazo.lyricplayer.android.key.LENGTH";
	public static final String KEY_ELAPSED = "com.pelvazo.lyricplayer.android.key.ELAPSED";
	public static final String KEY_MODE = "com.pelvazo.lyricplayer.android.key.MODE";
	public static final String KEY_SKIPLEN = "com.pelvazo.lyricplayer.android.key.SKIPLEN";

	public static final String MODE_LOCAL = "com.pelvazo.lyricplayer.android.value.LOCAL";
	public static final String MODE_LASTFM = "com.pelvazo.lyricplayer.android.value.LASTFM";
	public static final String MODE_SHOUTCAST = "com.pelvazo.lyricplayer.android.value.SHOUTCAST";

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED  = 2;

	public static final int INST_UNKNOWN = 0;
	public static final int INST_NOT_RESENT = 1;
	public static final int INST_OUTDATED = 2;
	public static final int INST_GOOD = 3;

	/**
	 * INST_UNKNOWN means not yet checked, so the next getInstalledState call rescans installed
	 * packages and stores the result here.
	 */
	protected static int installState = INST_UNKNOWN;

	/**
	 * The lowest versionCode of the package that counts as INST_GOOD. Anything lower is reported
	 * as INST_OUTDATED.
	 */
	public static final int PACKAGE_VER_CODE = 18;
	public static final String PACKAGE_NAME = "com.flydroid.FlyScreen";

	/**
	 * A local song type is checked first. Otherwise bit 0x10 of song_type selects SHOUTCAST, and
	 * every other type falls back to LASTFM. For example, a non-local type 0x11 has the bit set
	 * and maps to SHOUTCAST.
	 */
	protected static String MPDModeToFlyScreen(MPDStatus status) {
		if (Song.isLocal(status.song_type)) {
			return MODE_LOCAL;
		} else if ((status.song_type & 0x10) == 0x10) {

			return MODE_SHOUTCAST;
		}

		return MODE_LASTFM;
	}

	/**
	 * Status codes 0 and 6 map to playing, 1 maps to paused, and any other value maps to stopped.
	 */
	protected static int MPDStatusToFlyScreen(MPDStatus status) {
		switch(status.status) {
			case 0:
			case 6:
				return STATE_PLAYING;
			case 1:
				return STATE_PAUSED;
		}
		return STATE_STOPPED;
	}

	public static void broadcastStatus(Context ctx, MPDStatus status) {
		if (INST_GOOD == getInstalledState(ctx)) {
			Bundle bundle = new Bundle();
			int flyState = MPDStatusToFlyScreen(status);
			// A stopped state sends only KEY_STATE, so receivers get no track extras in that case.
			if (flyState != STATE_STOPPED) {
				bundle.putString(KEY_ARTIST, status.artist);
				bundle.putString(KEY_TITLE, status.title);
				bundle.putLong(KEY_LENGTH, status.duration);
				bundle.putLong(KEY_ELAPSED, status.position);
				bundle.putString(KEY_MODE, MPDModeToFlyScreen(status));
				bundle.putString(KEY_IMAGE, getImagePath(ctx, status));
			}
			bundle.putInt(KEY_STATE, flyState);

			Intent update = new Intent(EVENT_STATUS_UPDATE);
			update.putExtras(bundle);
			ctx.sendBroadcast(update);
		}
	}

	/**
	 * Scans every installed package, and the first name match decides the result by version code.
	 * For example, versionCode 17 gives INST_OUTDATED and 18 gives INST_GOOD. No match gives
	 * INST_NOT_RESENT.
	 */
	protected static int checkInstalled(Context ctx) {
		List<PackageInfo> packages = ctx.getPackageManager().getInstalledPackages(0);
		for (int i = 0 ; i < packages.size() ; ++i) {
			PackageInfo pkg = packages.get(i);
			if (PACKAGE_NAME.equals(pkg.packageName)) {
				if (pkg.versionCode >= PACKAGE_VER_CODE) {
					return INST_GOOD;
				} else {
					return INST_OUTDATED;
				}
			}
		}
		return INST_NOT_RESENT;
	}

	protected static String getImagePath(Context ctx, MPDStatus status) {
		// If the cached album-art path has no characters, the no-art image path is used instead,
		// so the broadcast always carries the path these calls return.
		String path = AlbumArt.getCachedAlbumArtFilePath(status.getSong(), null);
		if (!StringUtils.hasChars(path)) {
			path = AlbumArt.getNoArtImagePath(ctx);
		}
		return path;
	}

	public static int getInstalledState(Context ctx) {
		return getInstalledState(ctx, false);
	}

	/**
	 * Passing recheck as true clears the cache first, which forces a fresh package scan even after
	 * an earlier result.
	 */
	public static int getInstalledState(Context ctx, boolean recheck) {
		if (recheck) {
			installState = INST_UNKNOWN;
		}
		if (installState == INST_UNKNOWN) {
			resetInstalled(ctx);
		}
		return installState;
	}

	public static void launchWithUs(Context ctx) {
		Intent intent = new Intent(INTENT_PELVAZO);
		// NEW_TASK is needed because ctx may not be an Activity, and starting an activity from a
		// non-Activity context requires it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static void resetInstalled(Context ctx) {
		installState = checkInstalled(ctx);
	}

	public static void takeToMarket(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens a market search for the package name through an ACTION_VIEW intent on a market
		// URI.
		intent.setData(Uri.parse("market://search?q=" + PACKAGE_NAME));
		ctx.startActivity(intent);
	}

	public static final int RES_FS_TAKE2MARKET = -191;
}
