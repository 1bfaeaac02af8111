/*
 * Fixed build-time switches and factories tell the rest of the app which radio, song ID, store and
 * feature options this build has. Every method returns a constant or a new provider object.
 * getNewMerchantSession is the only method that uses its Context argument.
 */
package com.motorola.cmp.common;

import android.content.Context;
import android.content.Intent;

import com.motorola.cmp.R;
import com.motorola.cmp.partner.webstore.WebStoreMerchantSession;
import com.pelvazo.common.partner.songid.SongIDProvider;
import com.pelvazo.common.partner.store.MerchantSession;
import com.pelvazo.partner.midomi.MidomiSongIDProvider;

public class AppConfigSettings {

	public static final FMType FM_TYPE = FMType.INTERNAL_FM;
	
	public static final int FM_BAND = 0;
	
	public static final boolean ADS_ENABLED = false;
	
	public static SongIDProvider getSongIDProvider(Context ctx) {
		return new MidomiSongIDProvider(R.string.powered_by);
	}
	
	public static MerchantSession getNewMerchantSession(Context ctx) {
		return new WebStoreMerchantSession(ctx);
	}
	
	public static Intent getExternalFMIntent(Context ctx) {
		// No external FM intent in this build, so callers must handle null.
		return null;
	}
	
	public static boolean supportsMaps() {
		return true;
	}
	
	public static boolean supportsShoutcast() { return true; }
	
	public static boolean supportsYouTube() { return true; }
	
	public static boolean hideVideoTab() { return false; }
	
	public static boolean socialBlippingEnabled() { return true; }
	
	public static boolean supportsBackgroundStreamingAudio() { return true; }
	
	public static boolean disablePlaybackStartDuringCall() { return false; }
	
	public static boolean getShowDataWarningsDefault() { return false; }
	
	public static boolean hardcodeFMRadioFont() { return false; }
	
	public static boolean showInitialDataWarning() { return false; }
	
	/**
	 * Returns null, so callers receive no replacement list.
	 */
	public static String[] replaceShoutcastWithExternalRadio() { 
		return null;
	} 
	
	public static int shoutcastId() { 
		return R.string.sc_radio; 
	}
	
	public static boolean hideRadioTab() {
		// With FM_TYPE fixed at INTERNAL_FM this is always false, whatever shoutcastId returns.
		return (shoutcastId() == 0 && FM_TYPE == FMType.NO_FM);
	}
	
	public static boolean showExtraNowPlayingButtons() {
		return false;
	}

}
