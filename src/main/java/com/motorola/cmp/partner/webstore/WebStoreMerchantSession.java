/*
 * Implements MerchantSession for a store opened outside the app: it reports email login, an
 * external store and no preemptive authentication, and answers the matching, purchase,
 * authentication, download and branding queries with false or null. Its one working method is
 * getExternalIntent, which uses the context given at construction to read Wi-Fi state, the SIM
 * operator code and the locale language. It joins these with the URL-encoded artist, album artist
 * and title into an ACTION_VIEW intent for the store redirect URL.
 */
package com.motorola.cmp.partner.webstore;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.AuthenticationException;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.store.AlbumPurchaseInfo;
import com.pelvazo.common.partner.store.MerchantSession;
import com.pelvazo.common.partner.store.SongPurchaseInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpResponse;

public class WebStoreMerchantSession implements MerchantSession{
	
	/**
	 * Ends with "?" so getExternalIntent can append the code parameter straight after it and the
	 * rest with "&".
	 */
	private static final String STORE_URL = "http://store.example/services/cmpStoreRedirect?";
	
	private Context myContext = null;
	
	/**
	 * The context is the only state; getExternalIntent needs it for system services and resources,
	 * so it must not be null when that method is called.
	 */
	public WebStoreMerchantSession(Context context){
		myContext = context;
	}

	@Override
	public boolean loginWithEmail() {
		return true;
	}

	@Override
	public boolean isExternalStore() {
		return true;
	}

	@Override
	public boolean requiresPreemptiveAuth() {
		return false;
	}

	@Override
	public SongInfo getSongMatch(String artist, String album,
			String title) throws CommunicationException {
		return null;
	}

	@Override
	public boolean needsRepurchase(HttpResponse response) {
		return false;
	}

	@Override
	public Set<Integer> getAcceptedDownloadCodes() {
		return null;
	}

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public boolean authenticateFromPrefs(Context ctx)
			throws CommunicationException, AuthenticationException {
		return false;
	}

	@Override
	public boolean authenticate(Context ctx, String ad, String pw,
			boolean storeCreds) throws CommunicationException {
		return false;
	}

	@Override
	public boolean supportsRepurchase() {
		return false;
	}

	@Override
	public SongPurchaseInfo repurchaseSong(String song_id)
			throws CommunicationException {
		return null;
	}

	@Override
	public boolean wifiDownloadOnly() {
		return false;
	}

	@Override
	public SongPurchaseInfo purchaseSong(SongInfo song)
			throws CommunicationException {
		return null;
	}

	@Override
	public AlbumInfo getAlbumMatch(String artist, String album)
			throws CommunicationException {
		return null;
	}

	@Override
	public AlbumPurchaseInfo purchaseAlbum(AlbumInfo album)
			throws CommunicationException {
		return null;
	}

	@Override
	public Drawable getBrandLogoDrawable() {
		return null;
	}

	@Override
	public Intent getExternalIntent(String artist, String albumartist, String title) throws UnsupportedOperationException {
		WifiManager wm = (WifiManager)myContext.getSystemService(Context.WIFI_SERVICE);
		
		TelephonyManager manager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		String wifi = AndroidUtils.isWifiActive(myContext) ? "1" : "0";

		// The operator code stays empty unless the SIM is ready, so the URL then carries "code="
		// with no value.
		String code = "";
		if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
	        //Get the operator code of the active sim 
	        code = manager.getSimOperator();
		} 
		
		// Locale
		String lang = myContext.getResources().getConfiguration().locale.getLanguage();
		
		StringBuilder info = new StringBuilder();
		try{
			// Each of the three parameters is added only when it has characters; the album artist
			// is sent under the name "album".
			if(StringUtils.hasChars(artist))
				info.append("&artist=" + URLEncoder.encode(artist,"UTF-8"));
			if(StringUtils.hasChars(albumartist))
				info.append("&album=" + URLEncoder.encode(albumartist,"UTF-8"));
			if(StringUtils.hasChars(title))
				info.append("&title=" + URLEncoder.encode(title,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			
		}

		StringBuilder url = new StringBuilder();
		// Example: no ready SIM, Wi-Fi active, language "en" and artist "AC DC" give the store URL
		// followed by code=&wifi=1&lang=en&artist=AC+DC.
		url.append(STORE_URL +"code="+code+"&wifi="+wifi+"&lang="+lang);
		if(info.length()>0){
			url.append(info);
		}
		Uri uri = Uri.parse(url.toString());
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	@Override
	public View getAccountCreationView(Context ctx) {
		return null;
	}

	@Override
	public AlbumInfo getAlbumIdMatch(String album_id)
			throws CommunicationException {
		return null;
	}

	@Override
	public String getEulaMessageResName() {
		return null;
	}

	@Override
	public String getEulaTitleResName() {
		return null;
	}
}
