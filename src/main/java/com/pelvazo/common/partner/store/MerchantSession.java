package com.pelvazo.common.partner.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelvazo.common.exception.AuthenticationException;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.model.SongInfo;

import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * A music store. An external store is opened in the browser (getExternalIntent); an internal one
 * is searched, logged in to and bought from in the app, and its purchases are downloaded by
 * PelvaZoDownloader.
 */
public interface MerchantSession {

	/**
	 * True when the login is an e-mail address, false for a user name.
	 */
	boolean loginWithEmail();

	boolean isExternalStore();

	/**
	 * True when the user must log in before the store can be browsed.
	 */
	boolean requiresPreemptiveAuth();

	boolean isAuthenticated();

	boolean authenticate(Context ctx, String login, String password, boolean storeCreds)
			throws CommunicationException;

	boolean authenticateFromPrefs(Context ctx) throws CommunicationException, AuthenticationException;

	SongInfo getSongMatch(String artist, String album, String title) throws CommunicationException;

	AlbumInfo getAlbumMatch(String artist, String album) throws CommunicationException;

	AlbumInfo getAlbumIdMatch(String album_id) throws CommunicationException;

	SongPurchaseInfo purchaseSong(SongInfo song) throws CommunicationException, AuthenticationException;

	AlbumPurchaseInfo purchaseAlbum(AlbumInfo album) throws CommunicationException, AuthenticationException;

	/**
	 * True when an expired download can be bought again (repurchaseSong) for a new URL.
	 */
	boolean supportsRepurchase();

	SongPurchaseInfo repurchaseSong(String song_id) throws CommunicationException;

	/**
	 * True when this download response says the download URL has expired.
	 */
	boolean needsRepurchase(HttpResponse response);

	/**
	 * HTTP status codes a download may answer with; null means 200 only.
	 */
	Set<Integer> getAcceptedDownloadCodes();

	boolean wifiDownloadOnly();

	Drawable getBrandLogoDrawable();

	Intent getExternalIntent(String artist, String album, String title) throws UnsupportedOperationException;

	View getAccountCreationView(Context ctx);

	/**
	 * Names of the string resources of the store's licence agreement; null when it has none.
	 */
	String getEulaMessageResName();

	String getEulaTitleResName();
}
