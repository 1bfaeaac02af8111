package com.motorola.cmp.community;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.User;
import com.motorola.cmp.common.UserTask;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.video.GeneralVideoResultsActivity;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.twapi.YouTubeSearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This activity is the main community tab that shows our webview
 */
@Deprecated
public class CommunityActivity extends Activity {
	public static final String KEY_GO_HOME = "home";
	public static final String KEY_USER = "user";
	public static final String KEY_POSITION = "position";
	public static final String KEY_LAUNCH_FREE_DOWNLOADS = "freedownloads";
	public static final String KEY_LAUNCH_BUY_SONG = "buysong";
	public static final String KEY_TITLE = "title";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_URL = "goto_url";

	private static final int MUSIC_MAP_ACTION = 1;
	private static final String URL_COMMUNITY_LIVE = "http://www.pelvazo.com/wiki/community-moto/community.php";
	private static final String URL_COMMUNITY_TEST = "http://www.pelvazo.com/wiki/community-moto/community.php";
	
	public static final String URL_PLAYLIST_FEED_PREFIX = "http://lyrics.pelvazo.com/pelvazo/services/getPlaylistXML?playlistId=";
	
	private static final String URL_COMMUNITY_BUY_SONG = "http://www.pelvazo.com/wiki/community-android/napster-buy-track.php?";
	public static final String URL_DOWNLOAD_FREE_MUSIC = "http://www.pelvazo.com/wiki/community-free-music";


	private WebView mWebView; // The web view

	// The latitude/longitude that we want to send down to the Community page
	public float latitude;
	public float longitude;

	/** Called when the activity is first created. */@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.community);
		setProgressBarIndeterminate(true);

		mWebView = (WebView) findViewById(R.id.community_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.setBackgroundColor(0);

		PelvaZoWebViewClient client = new PelvaZoWebViewClient(this);
		client.setLauncher(new MapActivityLauncher());
		client.setVideoSearchLauncher(new VideoSearchActivityLauncher());
		client.setGoBackHomeLauncher(new GoBackHomeLauncher());
		client.setPlaylistLauncher(new PlaylistActivityLauncher());
		client.setWebErrorHandler(new WebErrorHandler());
		client.setShoutwallHandler(new ShoutwallLauncher());
		mWebView.setWebViewClient(client);
		mWebView.setWebChromeClient(new PelvaZoChromeClient());

		initState(false);
	}
	
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// this will re-initialize our state
		initState(true);
	}

	/**
	 * Returns the URL of the community page that we load in our WebView.
	 */
	private String getUrl() {
		return URL_COMMUNITY_LIVE;
	}

	/**
	 * Initalize the state of the tab by inspecting properties passed to us via the bundle
	 */
	public void initState(boolean resume) {
		Bundle b;
		
		// first determine the username to send up to the website
		User u = User.getInstance(this);
		String username = u.isVerified ? u.email : "Anonymous";	

		// get a latitude/longitude fix
		updateLocation();
		
		// first we start out with our extra bundle that we get from starting this activity
		b = ((MainActivity) getParent()).getExtras("com_web");
		if (b != null) {
			// free downloads
			if (b.getBoolean(KEY_LAUNCH_FREE_DOWNLOADS, false)) {
				// they will browse to the area then receive the download
				if (!u.isVerified)
					username = u.temporaryId;
				mWebView.loadUrl(URL_DOWNLOAD_FREE_MUSIC+"?user="+username);
			} else if (b.getBoolean(KEY_LAUNCH_BUY_SONG, false)) {
				//	they will be given a drop down of where they can buy this song
				String artist = b.getString(KEY_ARTIST);
				String title = b.getString(KEY_TITLE);
				String album = b.getString(KEY_ALBUM);
				String url = URL_COMMUNITY_BUY_SONG + "artist=";
				try {
					if (artist != null)
						url += URLEncoder.encode(artist, "UTF-8");
					
					if (album != null)
						url += "&album=" + URLEncoder.encode(album, "UTF-8");
					
					if (title != null)
						url += "&title=" + URLEncoder.encode(title, "UTF-8");
					
					if (username != null)
						url += "&user=" + URLEncoder.encode(username, "UTF-8");
					
					Log.v("PelvaZo", "Launching community with: " + url);
					mWebView.loadUrl(url);

				} catch (UnsupportedEncodingException e) {
					Log.e("PelvaZo", "Unable to encode one of the parameters we were sending to the community buy area");
					mWebView.loadUrl(getUrl() + "?ver=1.0");
				}
			} else if (b.getString(KEY_URL) != null) {
				mWebView.loadUrl(b.getString(KEY_URL));
			} else {// user came from a song or the search tab, we encode the artist and title
				String artist = b.getString(KEY_ARTIST);
				String title = b.getString(KEY_TITLE);
				String album = b.getString(KEY_ALBUM);
				try {
					String url = getUrl() + "?ver=1.0";
					if (artist != null)
						url += "&artist=" + URLEncoder.encode(artist, "UTF-8");
					
					if (album != null)
						url += "&album=" + URLEncoder.encode(album, "UTF-8");
					
					if (title != null)
						url += "&title=" + URLEncoder.encode(title, "UTF-8");
					
					if (username != null)
						url += "&user=" + URLEncoder.encode(username, "UTF-8");
					
					// Append the user's latitude and longitude
					url += "&lat=" + String.valueOf(latitude) + "&lng=" + String.valueOf(longitude);
					Log.v("PelvaZo", "Launching community with: " + url);
					mWebView.loadUrl(url);
				} catch (UnsupportedEncodingException e) {
					Log.e("PelvaZo", "Unable to encode one of the parameters we were sending to community");
					mWebView.loadUrl(getUrl() + "?ver=1.0");
				}
			}
		} else {
			// Now we get the most recent state when the system re-started the activity
			if (!resume) {
				b = ((MainActivity) getParent()).getMostRecentState("com_web");
				if (b != null) {
					mWebView.restoreState(b);
				}
			}
		}
		mWebView.requestFocus();
	}

	/**
	 * Parses the artist and title out of a world map URL and opens the music map of that song.
	 */
	class MapActivityLauncher {
		public void launchOnWorldUrl(String url) {
			// get the form action
			if (url.contains("artist") && url.contains("title")) {
				String[] parts = url.split("\\?");
				String urlParams = parts[1];
				
				// get the params
				String[] params = urlParams.split("&");
				String artist = "";
				String title = "";
				try {
					for (String param : params) {
						// get the key value
						String[] kVPair = param.split("=");
						if (kVPair.length == 2) {
							if (URLDecoder.decode(kVPair[0], "UTF-8").toLowerCase().equals("artist"))
								artist = URLDecoder.decode(kVPair[1], "UTF-8");
							
							if (URLDecoder.decode(kVPair[0], "UTF-8").toLowerCase().equals("title"))
								title = URLDecoder.decode(kVPair[1], "UTF-8");
						}
					}
					
					artist = artist.replace("+", " ");
					title = title.replace("+", " ");

					// the music map of that song, as a song's details open it
					Bundle extras = new Bundle();
					extras.putString("artist", artist);
					extras.putString("title", title);
					((MainActivity) getParent()).setCurrentTab("com_maps", extras, false);
				} catch (UnsupportedEncodingException e) {
					Log.e("PelvaZo", "Unable to parse artist and title for world map");
				}
			}
		}
	}
	
	class VideoSearchActivityLauncher {
		public void launchOnUrl(String url) {
			// parse the url for the artist and title we are searching for video on
			String[] parts = url.split("\\?");
			String urlParams = parts[1];

			// get the params
			String[] params = urlParams.split("&");
			String artist = "";
			String title = "";
			
			try {
				artist = URLDecoder.decode(params[1].split("=")[1], "UTF-8").replace("+", " ");
			} catch (UnsupportedEncodingException e) {}
			
			try {
				title = URLDecoder.decode(params[2].split("=")[1], "UTF-8").replace("+", " ");
			} catch (UnsupportedEncodingException e) {}
			
			// Start the video search result activity
			Bundle b = new Bundle();
			b.putString(KEY_ARTIST, artist);
			b.putString(KEY_TITLE, title);
			((MainActivity) getParent()).setCurrentTab("video_search", b, false);
		}
	}
	
	class PlaylistActivityLauncher {
		public void launchOnUrl(String url) {
			// parse the url for the playlist id and name
			String[] parts = url.split("\\?");
			String urlParams = parts[1];

			// get the params
			String[] params = urlParams.split("&");
			String playlistId = null;
			String playlistName = null;
			try {
				playlistId = URLDecoder.decode(params[0].split("=")[1], "UTF-8");
			} catch (UnsupportedEncodingException e) {}
			
			try {
				playlistName = URLDecoder.decode(params[1].split("=")[1], "UTF-8");
			} catch (UnsupportedEncodingException e) {}
			
			// now load the results for the playlist, off the UI thread
			if (playlistName != null && playlistId != null) {
				final String name = playlistName, id = playlistId;
				new UserTask<String, Void, YouTubeVideo[]>() {
					@Override
					protected YouTubeVideo[] doInBackground(String... feed) throws CommunicationException {
						YouTubeSearch s = new YouTubeSearch();
						return s.getVideos(feed[0]);
					}

					@Override
					protected void onResults(YouTubeVideo[] vids) {
						if (isFinishing()) return;
				        // Now we have the results they are looking for!  We will start up the video results screen
				        Bundle b = new Bundle();
				        b.putParcelableArray(GeneralVideoResultsActivity.KEY_VIDEOS, vids);
				        b.putString(GeneralVideoResultsActivity.KEY_LOADING_MESSAGE, "Loading "+name);
				        b.putString(GeneralVideoResultsActivity.KEY_TITLE, name);
				        b.putString(GeneralVideoResultsActivity.KEY_COMMUNITY_PLAYLIST_ID, id);
				        ((MainActivity) getParent()).setCurrentTab("video_results", b, false);
					}

					@Override
					protected void onError(Throwable error, String... feed) {
						if (!isFinishing()) MessageDialog.showOk(new NetworkErrorDialog(CommunityActivity.this));
					}
				}.execute(URL_PLAYLIST_FEED_PREFIX+playlistId);
			}
		}
	}
	
	class GoBackHomeLauncher {
		public void launchOnUrl(String url) {
			((MainActivity) getParent()).setCurrentTab("lib_main", null, true);
		}
	}
	
	class WebErrorHandler {
		public void onError(int errorCode, String description,
				String failingUrl) {
			if (failingUrl.startsWith("http://")) {
				try {
					InputStream inputStream = getAssets().open("community_error.html");
					int size = inputStream.available();
					byte[] buffer = new byte[size];
					inputStream.read(buffer);
					inputStream.close();
					String string = new String(buffer);
					mWebView.loadData(string, "text/html", null);
				} catch (IOException e) {
					Log.e("PelvaZo", "Unable to load community_error.html from assets", e);
				} 
			}
		}
	}
	
	class ShoutwallLauncher {
		public void launchOnUrl(String url) {
			// shoutwall links are ignored
		}
	}

	/**
	 * Updates the parent's progress bar visibility and title as the WebView loads pages
	 */
	class PelvaZoChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (newProgress >= 100) {
				((ActivityGroup) getParent()).setProgressBarIndeterminateVisibility(false);
			} else {
				((ActivityGroup) getParent()).setProgressBarIndeterminateVisibility(true);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// give the parent's title bar the page title
			((ActivityGroup) getParent()).setTitle(title);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				// We have consumed the event, we don't want anyone else to
				// receive it.
				retval = true;
			} else {
				retval = super.onKeyDown(keyCode, event);
			}
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the last known location of the user from the preferences.
	 */
	private void updateLocation() {
		// get the rough currently tracked location
		SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
		latitude = settings.getFloat("last_location_lat", 0);
		longitude = settings.getFloat("last_location_lng", 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// destroy the webview
		mWebView.destroy();
		Log.v("PelvaZo", "CommunityActivity - onDestroy()");
	}
	
	/**
	 * This is how we track our flurry usage statistics
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// start our flurry sessions
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	/**
	 * This is how we end our flurry usage statistics
	 */
	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
}
