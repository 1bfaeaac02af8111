/*
 * Identifies a song from a recorded audio file. getRecorder supplies the recorder, and
 * getSearchResults posts the recording to the search endpoint, parses the XML reply into SongInfo
 * entries and records the outcome in the search-history database. retryPreviousSearch repeats a
 * saved search and updates its entry. When no key is held, getProgressView registers a receiver
 * and broadcasts a request for an auth key. The receiver stores the reply in static fields, so
 * later requests from any instance send a user agent that carries the key. Parsing fills instance
 * fields (allSongs, tmpSong, the custom message fields) that getSearchResults reads right after
 * the call.
 */
package com.pelvazo.partner.midomi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.songid.AudioRecorder;
import com.pelvazo.common.partner.songid.OnResultDeletedListener;
import com.pelvazo.common.partner.songid.SearchResults;
import com.pelvazo.common.partner.songid.SongIDProvider;
import com.pelvazo.partner.midomi.db.SearchHistoryDb;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MidomiSongIDProvider implements SongIDProvider {

	/**
	 * The same string is sent as the callbackAction extra and used as the receiver's filter, so
	 * the reply matches what the receiver listens for.
	 */
	private static final String ACTION_CALLBACK = "com.motorola.cmp.ACTION_RET_AUTHKEY";

	/**
	 * Static, so a key received through one provider applies to every instance. Only the receiver
	 * sets it.
	 */
	private static boolean mHasPro = false;
	/**
	 * Static copy of the last hasCustomAds argument, which getUserAgent reads when choosing the
	 * keyless version string.
	 */
	private static boolean mHasAds;
	private static String mAuthKey = null;
	/**
	 * The root element listener fills these during parsing, and getSearchResults copies them onto
	 * its result. A reply whose root lacks the top text attribute clears all three.
	 */
	private String mCustomMessage;
	private String mCustomUrl;
	private String mCustomTitle;
	
	public final static int MIDOMI_APP_NUMBER = 17000;
	
	private final int mPoweredByStringRes;
	
	public MidomiSongIDProvider(int powered_by_string_res) {
		mPoweredByStringRes = powered_by_string_res;
	}

	/**
	 * Get the recording engine
	 */
	public AudioRecorder getRecorder(){
		// if we have finished a recording, or don't have one yet, start a new one
		if(mRec == null || mRec.IsSpent == true)
			mRec = new MidomiAudioRecorder();
		// The same recorder is returned until it reports IsSpent, so calls made during one
		// recording share it.
		return mRec;
	}

	/**
	 * Get the view to display while waiting on the recording to finish (progress)
	 */
	public View getProgressView(Context ctx){
		// A key request is sent when no key broadcast has arrived, or when the one that arrived
		// held an empty or missing key, so each new progress view asks again.
		if(mHasPro == false || (mAuthKey == null || mAuthKey.length() <= 0)){
			//register for the broadcast from the midomi pro plugin
			Context applContext = ctx.getApplicationContext();
			if(applContext == null) applContext = ctx;
			// A provider is made per screen, so the receiver an earlier provider left registered
			// is dropped first; at most one stays registered.
			if(sRegisteredReceiver != mReceiver){
				if(sRegisteredReceiver != null){
					// The earlier receiver may already have unregistered itself in onReceive. The
					// IllegalArgumentException thrown for a receiver that is not registered is
					// ignored, so the swap goes on.
					try { applContext.unregisterReceiver(sRegisteredReceiver); } catch(IllegalArgumentException e) {}
				}
				applContext.registerReceiver(mReceiver, mAuthKeyFilter);
				sRegisteredReceiver = mReceiver;
			}
			
			// Ask the Melodis Pro app to send us an authkey
			Intent intent = new Intent("com.melodis.midomiMusicIdentifier.AUTH_KEY");
			// Same value as MIDOMI_APP_NUMBER.
			intent.putExtra("AppNumber", 17000);
			intent.putExtra("callbackAction", ACTION_CALLBACK);
			// The reply arrives asynchronously, so the view below is built before any key is
			// known, and a key affects only later searches.
			ctx.sendBroadcast(intent);
		}

		// Create the view and return it
		return new MidomiProgressView(ctx, mPoweredByStringRes);
	}

	/**
	 * Get a list of data objects for the recent search history
	 */
	public SearchResults[] getSearchHistory(Context ctx){
		// getAllHistory fills deleted with the entries it removed, and the listener is told of
		// every song in them.
		ArrayList<SearchResults> deleted = new ArrayList<SearchResults>();
		SearchResults[] res = SearchHistoryDb.getAllHistory(ctx, deleted);
		if(mListener != null && deleted != null && deleted.size() > 0){
			Iterator<SearchResults> iterator = deleted.iterator();
			while(iterator.hasNext()){
				for(SongInfo s : iterator.next().results){
					mListener.onResultDeleted(s);
				}
			}
		}
		return res;
	}

	/**
	 * Fetch the search results from the last audio recording
	 */
	public SearchResults getSearchResults(Context ctx, String recording_path, boolean hasCustomAds){
		mHasAds = hasCustomAds;

		// Create the search result object, and "pending" fields
		SearchResults results = new SearchResults();
		// Status codes used here: 0 while pending, 1 after an exception, 2 after a reply that
		// parsed.
		results.status = 0;
		results.recording_path = recording_path;

		// Try to call out and get results
		try{
			results.search_time = System.currentTimeMillis();
			// Throws on file, network or parse failures. A reply with no usable tracks returns
			// null instead.
			results.results = getSongResultsInternal(ctx, recording_path);
			results.status = 2;
		} catch(Exception ex){
			Log.e("Midomi","error getting search results",ex);
			results.results = null;
			results.status = 1;

		}

		// Store successful searches with results, and failed searches, in the database
		try{
			// A successful search is stored only when it found at least one song, and a failed
			// search is always stored. A successful search that found nothing is not saved.
			if(results.status == 2 && results.results != null && results.results.length > 0){
				SearchHistoryDb.addSearchResult(ctx, results);
			} else if(results.status == 1) {
				SearchHistoryDb.addSearchResult(ctx, results);
			}
		} catch(IOException ex){
			Log.e("Midomi","Error writing to database", ex);
		}

		// Copied after the search. If it failed before the reply was parsed, these still hold the
		// previous search's values on this instance.
		results.custom_message = mCustomMessage;
		results.custom_message_url = mCustomUrl;
		results.custom_message_title = mCustomTitle;

		return results;

	}    

	/**
	 * Create an additional attempt at getting search results for a previously
	 * failed request.
	 * @param results the previous search to retry
	 */
	public SearchResults retryPreviousSearch(Context ctx, SearchResults results, boolean hasCustomAds){
		mHasAds = hasCustomAds;

		// The passed object is changed in place and returned, not copied.
		results.status = 0;

		// Try to call out and get results
		try{
			results.search_time = System.currentTimeMillis();
			results.results = getSongResultsInternal(ctx, results.recording_path);
			results.status = 2;

			// if we succeed, but find nothing, remove it
			if(results.results == null || results.results.length < 1){
				 // A retry that succeeds but finds nothing removes the saved entry. A retry that
				 // fails again leaves it with status 1.
				 SearchHistoryDb.deleteSearchResult(ctx, results);
			}
		} catch(Exception ex){
			results.results = null;
			results.status = 1;
		}

		// Update the timestamp in the database either way
		try{
			SearchHistoryDb.updateTimestamp(ctx, results);
		} catch(IOException ex){
			Log.e("Midomi","Error writing to database", ex);
		}

		return results;
	}    

	private MidomiAudioRecorder mRec = null;

	/**
	 * Empty namespace, so the element names match unqualified tags.
	 */
	private final static String NAMESPACE = "";

	// Searching stuff
	private final static String API_URL = "https://search.midomi.com/v2/?method=search&type=identify";

	/**
	 * Sends the file's raw bytes as the request body and returns the response stream, which the
	 * caller must close. The key-bearing user agent is used only when a nonempty key was received.
	 */
	public InputStream getSearchXML(Context ctx, String path) throws IOException {
		URL url = new URL(API_URL);
		URLConnection msg = url.openConnection();
		msg.setDoInput(true);
		msg.setDoOutput(true);
		msg.setUseCaches(false);
		msg.setRequestProperty("Content-Type","audio/AMR");
		if(mHasPro == true && mAuthKey != null && mAuthKey.length() > 0){
			msg.setRequestProperty("User-Agent", getUserAgent(ctx,true));
		} else {
			msg.setRequestProperty("User-Agent", getUserAgent(ctx,false));
		}
		//get the audio file and send the information to the server
		InputStream ism = new FileInputStream(path);
		try {
			OutputStream out = msg.getOutputStream();

			int b = 0;
			while( (b = ism.read()) != -1)
				out.write(b);
			out.flush();
			// Closing the output ends the request body before getInputStream reads the reply.
			out.close();
		} finally {
			ism.close();
		}

		return msg.getInputStream();
	}

	private String getUserAgent(Context ctx, boolean isPro){
		StringBuilder str = new StringBuilder();

		TelephonyManager tel = 
			(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		//Notify Melodis if the user is now using a PRO App
		String appVersion = "1.0.0_LITE";
		// Example: with no key and hasCustomAds false, AppVersion is 1.0.0_OEM_LITE; with
		// hasCustomAds true it is 1.0.0_LITE; with a key it carries AUTH_KEY= and the key.
		if(isPro) {
			Log.d("PelvaZo", "Using Midomi Pro Version with AuthKey");
			appVersion = "1.0.0 AUTH_KEY=" + mAuthKey;
		} else if(!mHasAds) {
			appVersion = "1.0.0_OEM_LITE";
		}

		str.append("AppNumber=").append(MIDOMI_APP_NUMBER);
		str.append(" AppVersion=").append(appVersion);
		// StringBuilder appends a null identifier as the text "null".
		str.append(" IMEI=").append(tel.getDeviceId());
		str.append(" IMSI=").append(tel.getSubscriberId());
		str.append(" DEV=").append(Build.DEVICE);
		str.append(" COUNTRY=").append(tel.getSimCountryIso());
		str.append(" LANG=").append(Locale.getDefault().toString());

		return str.toString();
	}

	// Temp holders for parsing
	private SongInfo tmpSong;
	/**
	 * Reused across searches and cleared at the start of each parse.
	 */
	private final ArrayList<SongInfo> allSongs = new ArrayList<SongInfo>();

	private SongInfo[] getSongResultsInternal(Context appContext, String recording_path)
	throws SAXException, IOException
	{
		allSongs.clear();
		// Parses melodis/tracks_grouped/track_name_group/artist_name_group/tracks/track
	    System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
		
		final RootElement melodis = new RootElement(NAMESPACE, "melodis");
		final Element tracks_grouped = melodis.getChild("tracks_grouped");
		final Element track_name_grouped = tracks_grouped.getChild("track_name_group");
		final Element artist_name_group = track_name_grouped.getChild("artist_name_group");
		final Element tracks_from_source = artist_name_group.getChild("tracks");
		// Only track elements nested along this exact path fire the listener; tracks elsewhere are
		// ignored.
		final Element track = tracks_from_source.getChild("track");
		
		melodis.setElementListener(new ElementListener(){
			public void end(){}
			public void start(Attributes attributes) {
				final String inAppMsg = attributes.getValue("message_inline_text_top");
				mCustomMessage = inAppMsg;
				mCustomUrl = null;
				mCustomTitle = null;
				// URL and title are read only when the text attribute exists, otherwise they stay
				// null.
				if(mCustomMessage != null){
					mCustomUrl = attributes.getValue("message_inline_url_top");
					mCustomTitle = attributes.getValue("message_inline_title_top");
				}
			}});

		track.setElementListener(new ElementListener(){
			public void end() {
				// A track missing its artist or title is dropped. Album and URLs may be null.
				if(tmpSong != null && tmpSong.artist != null && tmpSong.title != null)
					allSongs.add(tmpSong);
			}
			public void start(Attributes attributes) {
				tmpSong = new SongInfo();
				tmpSong.title = attributes.getValue("track_name");
				tmpSong.artist = attributes.getValue("artist_name");
				tmpSong.album = attributes.getValue("album_name");
				tmpSong.album_art_thumb_url = attributes.getValue("album_primary_image");
				// Thumbnail and full art both come from the same attribute.
				tmpSong.album_art_url = attributes.getValue("album_primary_image");
				tmpSong.sample_url = attributes.getValue("audio_preview_url");
				try{
					// Seconds as a float are turned into milliseconds, so "12.5" becomes 12500. A
					// missing or unparsable offset lands in the catch and becomes -1.
					tmpSong.offset = (long)(Float.parseFloat(attributes.getValue(attributes.getIndex("offset"))) * 1000);
				} catch (Exception ex){
					tmpSong.offset = -1L;
				}
			}});
		
		InputStream resp = getSearchXML(appContext, recording_path);
		if(resp == null){
			Log.d("Midomi", "Unable to get XML from midomi server.");
			throw new SAXException("Midomi Servers Unreachable");
		}

		String xml;
		try {
			// The whole reply is read into a string first, so it can be logged before parsing.
			xml = slurp(resp);
		} finally {
			resp.close();
		}
		Log.d("PelvaZo", "Midomi Xml Response: "+xml);
		XMLReader xr = XMLReaderFactory.createXMLReader();
		xr.setContentHandler(melodis.getContentHandler());
		xr.parse(new InputSource(new StringReader(xml)));
		// Returns null, not an empty array, when no track passed the filter, so callers check
		// both.
		return (allSongs.size() > 0) ? allSongs.toArray(new SongInfo[allSongs.size()]) : null;
	}

    public static String slurp(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n = 0;
        while ( (n = in.read(b)) != -1 ){
        	out.write(b, 0, n);
        }
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        return out.toString();
    }

    private OnResultDeletedListener mListener = null;

    public void setOnResultDeletedListener(OnResultDeletedListener listener) {
		mListener = listener;
	}

    /**
     * Returns the brand logo drawable
     */
	public Drawable getBrandLogoDrawable(Context ctx) {
		// The logo is looked up by name in the calling app's package. If no drawable named
		// logo_midomi exists, getIdentifier returns 0 and getDrawable throws.
		return ctx.getResources().getDrawable(ctx.getResources().getIdentifier("logo_midomi", "drawable", ctx.getPackageName()));
	}

	/**
	 * Each provider owns a receiver. The static sRegisteredReceiver records which one is
	 * registered, so getProgressView can swap them.
	 */
	private final AuthKeyBroadcastReceiver mReceiver = new AuthKeyBroadcastReceiver();	
	private static AuthKeyBroadcastReceiver sRegisteredReceiver = null;
	private final IntentFilter mAuthKeyFilter = new IntentFilter(ACTION_CALLBACK);
	
	public class AuthKeyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The receiver unregisters after the first reply. The static slot is cleared only if
			// it still points at this receiver, so a newer registration is kept.
			context.unregisterReceiver(mReceiver);
			if(sRegisteredReceiver == mReceiver) sRegisteredReceiver = null;
			String authKey = intent.getStringExtra("AuthKey");
			// mHasPro is set even when the key extra is null, and getProgressView then still sends
			// new requests.
			mHasPro = true;
			mAuthKey = authKey;
			
		}
		
	}




}
