/*
 * Hosts the app's tabbed main screen with up to five sections, building each tab from a fixed
 * table of screen classes and tags, and routes incoming intents, URIs and playlists to the right
 * screen. Playback requests go to the PelvaZoMPD service through a binding made in onResume and
 * dropped in onPause. Requests made while unbound are queued in mRunOnConnect and replayed in
 * order once the connection arrives. Service status, pushed through a binder listener or a
 * mode-changed broadcast, drives the playing look of the music and radio tab icons. A sliding
 * drawer over the content is kept on top and closed after tab switches, outside touches and focus
 * loss, while background threads check login and notices and report back through the handler.
 */
package com.motorola.cmp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FMType;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.LaunchUtil;
import com.motorola.cmp.common.LyricsServer;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.common.ParserPLS;
import com.motorola.cmp.common.Playlist;
import com.motorola.cmp.common.SQLUtils;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.SystemMessageFetcher;
import com.motorola.cmp.common.TWUncaughtExceptionHandler;
import com.motorola.cmp.common.UpdateManager;
import com.motorola.cmp.common.User;
import com.motorola.cmp.common.activity.LanguageSelectionActivity;
import com.motorola.cmp.common.dialog.DataModeWarningDialog;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.ExternalDiskErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.community.external.SocialNetwork;
import com.motorola.cmp.player.FMPlayerActivity;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.player.ShoutcastPlayerActivity;
import com.motorola.cmp.player.VideoPlayer;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.service.IStatusChangedListener;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.Log;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.ShoutCastStation;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.Video;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.tabs.Tab;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Main application 
 * 
 */
public class MainActivity extends CmpTabHostActivity implements LocationListener {

	///////////////////////////////////////////////////////////////
	/////////////// CONSTANTS / STATICS ///////////////////////////
	///////////////////////////////////////////////////////////////

	public static final boolean RELEASE_VERSION = true;

	/**
	 * Matches the number of groups in ACTIVITIES and of entries in TAB_IMGS.
	 */
	public static final int NUM_TABS = 5;

	/**
	 * Delay in milliseconds before mPostClose closes the drawer after the drawer loses focus or a
	 * tab changes.
	 */
	private static final long TAB_SLIDER_CLOSE_DELAY = 200L; 

	/**
	 * Boolean extra read in onCreate and onNewIntent; when true, the playing notification is
	 * cancelled and the storage error dialog is shown.
	 */
	public static final String KEY_SHOW_MEDIA_IO_WARNING = "media_io_warn";
	/**
	 * Boolean extra; when true, the intent is handled as a headset long press through
	 * handleLongPress.
	 */
	public static final String KEY_HEADSET_LONG_PRESS = "headset_long_press";
	/**
	 * String extra holding a screen tag; the whole extras bundle is passed to that screen when it
	 * opens.
	 */
	public static final String KEY_SET_TAB = "set_tab";


	///////////////////////////////////////////////////////////////
	/////////////// NOT CHANGEABLE TABS ///////////////////////////
	///////////////////////////////////////////////////////////////
	public static final String TAG_RADIO_HOME = "radio_home";
	/**
	 * Each tag names one screen in ACTIVITIES and is the key that setCurrentTab(String, ...) uses
	 * to open it; all tags listed in ACTIVITIES are distinct.
	 */
	public static final String TAG_RADIO_SC_MAIN = "radio_sc";
	public static final String TAG_RADIO_SC_GENRES = "radio_sc_genres";
	public static final String TAG_RADIO_SC_STATIONS = "radio_sc_stations";
	public static final String TAG_RADIO_SC_RECENT = "radio_sc_recent";
	public static final String TAG_RADIO_SC_FAVORITES = "radio_sc_favs";

	public static final String TAG_SONGID_LISTENING = "songid_listening";
	public static final String TAG_SONGID_MAIN = "songid_main";
	public static final String TAG_SONGID_RESULTS = "songid_results";
	public static final String TAG_SONGID_SONG_DETAIL = "songid_detail";

	public static final String TAG_COM_MAIN = "com_main";
	public static final String TAG_COM_WEB = "com_web";
	public static final String TAG_COM_FRIENDS = "com_friends";
	public static final String TAG_COM_PROFILE = "com_profile";
	public static final String TAG_COM_MAPS_LIST = "com_maps_list";
	public static final String TAG_COM_MAPS = "com_maps";
	public static final String TAG_COM_TOP50_1 = "com_top50_artist/song";
	public static final String TAG_COM_TOP50_2 = "com_top50_world/country";
	public static final String TAG_COM_TOP50_3 = "com_top50_countries";
	public static final String TAG_COM_TOP50_VIDEOS = "pls_top50";
	public static final String TAG_COM_TOP50_ARTISTS = "artists_top50";
	public static final String TAG_COM_SONG_SEARCH_FORM = "com_search_song";
	public static final String TAG_COM_SONG_SEARCH_RESULTS = "com_search_song_results";
	public static final String TAG_COM_SONG_SEARCH_MENU = "com_search_song_menu";
	public static final String TAG_COM_SONG_DETAILS = "com_song_details";
	public static final String TAG_COM_HOT_PLAYLIST_LIST = "com_hotplst_list";
	/**
	 * Maps to the same GeneralVideoResultsActivity class as TAG_VIDEO_RESULTS, but inside the
	 * community group, so one screen class sits in two tabs under different tags.
	 */
	public static final String TAG_COM_HOT_PLAYLIST = "com_hotplst_one";

	///////////////////////////////////////////////////////////////
	/////////////// CHANGEABLE TABS ///////////////////////////////
	///////////////////////////////////////////////////////////////
	public static final String TAG_LIB_MAIN = "lib_main";
	public static final String TAG_LIB_ARTISTS = "lib_artists";
	public static final String TAG_LIB_ALBUMS = "lib_albums";
	public static final String TAG_LIB_SONGS = "lib_songs";
	public static final String TAG_LIB_PLAYLISTS = "lib_pls_main";

	public static final String TAG_VIDEO_MAIN = "video_main";
	public static final String TAG_VIDEO_SEARCH = "video_search";
	public static final String TAG_VIDEO_RESULTS = "video_results";
	public static final String TAG_VIDEO_NEWS = "video_news";
	public static final String TAG_VIDEO_LIBRARY = "video_library";
	public static final String TAG_VIDEO_CHANNELS = "video_gotv_channels";
	public static final String TAG_VIDEO_GOTV_RESULTS = "video_gotv_results";
	public static final String TAG_VIDEO_FOXTEL_CHANNELS = "vide_foxtel_channels";

	public static final String TAG_LIB_BIGPOND_RSS = "lib_bigpond_rss";

	///////////////////////////////////////////////////////////////
	/////////////// MESSAGE CODES /////////////////////////////////
	///////////////////////////////////////////////////////////////
	private static final int MESSAGE_UPDATE_YOUR_LOGIN_INFO = 2001;
	/**
	 * Handler message codes; background threads send these so that toasts and dialogs are shown on
	 * the UI thread.
	 */
	private static final int MESSAGE_NEW_VERSION_EXISTS = 2002;
	private static final int MESSAGE_KILL_PD = 2003;
	private static final int MESSAGE_SHOW_SYS_MSG = 2005;
	private static final int MESSAGE_LAUNCH_LANGUAGES = 2006;

	/**
	 * Request code tested in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_LANGUAGE = 34245;


	private static boolean isInLandscapeMode = false;
	
	///////////////////////////////////////////////////////////////
	/////////////// TABS //////////////////////////////////////////
	///////////////////////////////////////////////////////////////
	private static final String[][][] ACTIVITIES = {
		{ // component, tags
			{".library.MainLibraryActivity", TAG_LIB_MAIN }, 
			{".library.ArtistsListActivity", TAG_LIB_ARTISTS }, 
			{".library.AlbumsListActivity", TAG_LIB_ALBUMS }, 
			{".library.SongsListActivity", TAG_LIB_SONGS }, 
			{".library.PlaylistListActivity", TAG_LIB_PLAYLISTS }, 
			{".telstra.BigPondRssActivity", TAG_LIB_BIGPOND_RSS }, 
		},

		{ 
			{".radio.RadioHomeActivity", TAG_RADIO_HOME }, 
			{".radio.shoutcast.ShoutCastMainActivity", TAG_RADIO_SC_MAIN }, 
			{".radio.shoutcast.ShoutCastGenresActivity", TAG_RADIO_SC_GENRES }, 
			{".radio.shoutcast.ShoutCastStationsActivity", TAG_RADIO_SC_STATIONS }, 
			{".radio.shoutcast.RecentlyListenedListActivity", TAG_RADIO_SC_RECENT }, 
			{".radio.shoutcast.FavoritesListActivity", TAG_RADIO_SC_FAVORITES }, 
		},

		{
			{".video.MainVideoActivity", TAG_VIDEO_MAIN }, 
			{".video.VideoSearchActivity", TAG_VIDEO_SEARCH }, 
			{".video.GeneralVideoResultsActivity", TAG_VIDEO_RESULTS },
			{".video.gotv.GoTvSearchActivity", TAG_VIDEO_NEWS }, 
			{".video.VideoLibraryActivity", TAG_VIDEO_LIBRARY }, 
			{".video.gotv.ChannelListActivity", TAG_VIDEO_CHANNELS },
			{".video.gotv.GoTvSearchResultsActivity", TAG_VIDEO_GOTV_RESULTS },
			{".telstra.FoxtelChannelsActivity", TAG_VIDEO_FOXTEL_CHANNELS }, 
		},

		{
			{".community.CommunityLandingActivity", TAG_COM_MAIN }, 
			{".community.CommunityActivity", TAG_COM_WEB }, 
			{".community.FriendsListActivity", TAG_COM_FRIENDS }, 
			{".community.ProfilePageActivity", TAG_COM_PROFILE }, 
			{".community.maps.MusicMapListActivity", TAG_COM_MAPS_LIST }, 
			{".community.maps.MusicMapActivity", TAG_COM_MAPS }, 
			{".community.Top50MenuActivity", TAG_COM_TOP50_1 }, 
			{".community.Top50Country2", TAG_COM_TOP50_2 }, 
			{".community.Top50Country3", TAG_COM_TOP50_3 }, 
			{".community.Top50VideosActivity", TAG_COM_TOP50_VIDEOS }, 
			{".community.Top50ArtistsActivity", TAG_COM_TOP50_ARTISTS }, 
			{".community.SongSearchFormActivity", TAG_COM_SONG_SEARCH_FORM }, 
			{".community.SongSearchResultsActivity", TAG_COM_SONG_SEARCH_RESULTS }, 
			{".community.SongSearchMenuActivity", TAG_COM_SONG_SEARCH_MENU }, 
			{".community.CommunitySongDetailsActivity", TAG_COM_SONG_DETAILS }, 
			{".community.HotPlaylistResultsActivity", TAG_COM_HOT_PLAYLIST_LIST }, 
			{".video.GeneralVideoResultsActivity", TAG_COM_HOT_PLAYLIST }, 
		},

		{
			{".songid.SongIDMainActivity", TAG_SONGID_MAIN }, 
			{".songid.SongIDListeningActivity", TAG_SONGID_LISTENING }, 
			{".songid.SongIDResultsActivity", TAG_SONGID_RESULTS }, 
			{".songid.SongIDSongDetailActivity", TAG_SONGID_SONG_DETAIL }, 
		},
	};

	/**
	 * Indexed by the same group index as ACTIVITIES, so both arrays must keep the same order; a
	 * hidden group skips its icon too.
	 */
	private static final int[] TAB_IMGS  = {
		R.drawable.tab_music,
		R.drawable.tab_radio,
		R.drawable.tab_video,
		R.drawable.tab_community,
		R.drawable.tab_songid,
	};

	///////////////////////////////////////////////////////////////
	/////////////// FIELDS ////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	private final List<Runnable> mRunOnConnect = new ArrayList<Runnable>();

	/**
	 * Dismissed by MESSAGE_KILL_PD, and only if it is showing.
	 */
	private ProgressDialog mPd;

	/**
	 * Binder to the playback service, set in onServiceConnected and reset to null in onPause. Each
	 * play method checks it to choose between calling the service now and adding a replay runnable
	 * to mRunOnConnect.
	 */
	private IPelvaZoMPD mpInterface;
	
	/**
	 * Last playback mode read from PelvaZoMPD.peekStatus by invalidateMode and onTabClicked.
	 */
	private int mMode = 0;
	
	/**
	 * Registered for the mode-changed broadcast in onResume and unregistered in onPause.
	 */
	private final ModeChangeReciever mRec = new ModeChangeReciever();


	// slider components
	private SlidingDrawer mSlider;
	/**
	 * Handle image swapped between the opened and closed drawer icons by the drawer listeners.
	 */
	private ImageView mSliderHandle;

	/**
	 * Written by the checkNotices thread before it sends MESSAGE_SHOW_SYS_MSG, then read by the
	 * handler on the UI thread.
	 */
	private SystemMessageFetcher.SysMessage mSysMsg;

	///////////////////////////////////////////////////////////////
	/////////////// CONSTRUCTORS //////////////////////////////////
	///////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes before
		// super.onCreate and setContentView; the spinner starts hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
		MemoryLeaksManager.getInstance().monitorObject(this);
		// Wraps the default uncaught-exception handler only while it is still the platform's own.
		// A later onCreate finds the wrapper in place and does not wrap again, and the wrapper is
		// given the previous handler.
		if(Thread.getDefaultUncaughtExceptionHandler().getClass().getCanonicalName().startsWith("com.android.internal.os.RuntimeInit.")) {
			Thread.setDefaultUncaughtExceptionHandler(new TWUncaughtExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		}		

		// Analytics session, paired with onEndSession in onDestroy.
		FlurryAgent.onStartSession(MainActivity.this, getString(R.string.flurry_api_key));

		LyricsServer.USE_ENCRYPTED_TIMING = true;
		Log.i(getString(R.string.app_name), "Use encryption: " + LyricsServer.USE_ENCRYPTED_TIMING);
		Log.disableAllLogOutput = true;
		getSharedPreferences("PelvaZoPrefsFile", 0);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.tabbed);

		// Tells the base tab host which views hold the tab indicators and the tab screens.
		setTabHolder(R.id.tabs);
		setContent(R.id.tabcontent);

		// The drawer is optional in the layout, and every use of mSlider is guarded by a null
		// check.
		mSlider = (SlidingDrawer)findViewById(R.id.slider);
		if (null != mSlider) {
			mSliderHandle = (ImageView)mSlider.getHandle();
			// Losing focus closes the drawer after TAB_SLIDER_CLOSE_DELAY rather than at once.
			mSlider.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						handler.postDelayed(mPostClose, TAB_SLIDER_CLOSE_DELAY);
					}
				}
			});

			mSlider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				public void onDrawerOpened() {
					// Opening cancels any pending delayed close, so a close scheduled by a tab
					// change or focus loss cannot shut a drawer the user has just opened.
					handler.removeCallbacks(mPostClose);
					mSliderHandle.setImageResource(R.drawable.drawer_icon_opened);
				}
			});
			// The handle icon follows the drawer state on close, as it does on open.
			mSlider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
				public void onDrawerClosed() {
					mSliderHandle.setImageResource(R.drawable.drawer_icon);
				}
			});
			mSlider.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
				public void onScrollStarted() {
				}

				public void onScrollEnded() {
				}
			});
		}

		// Loaded once and handed to the base host for tab screen transitions, with a separate pair
		// for reverse navigation.
		setDefaultInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		setDefaultOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		setReverseInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		setReverseOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));

		// Builds one tab per group; the video group (index 2) and the radio group (index 1) are
		// skipped when configured hidden. Skipping shifts later tab indices down: with radio
		// hidden, video becomes tab 1.
		for (int i = 0; i < ACTIVITIES.length; i++) {
			if (AppConfigSettings.hideVideoTab() && i == 2) {
				continue;
			}
			if (AppConfigSettings.hideRadioTab() && i == 1) {
				continue;
			}
			Tab t = new Tab();
			ImageView img = new ImageView(this);
			img.setImageResource(TAB_IMGS[i]);
			img.setBackgroundResource(R.drawable.bg_tab);
			t.setIndicator(img);
			for (int j = 0; j < ACTIVITIES[i].length; j++) {
				// Each class suffix begins with a dot and is appended to the app package name,
				// giving the full class name of the screen.
				ComponentName act = new ComponentName("com.motorola.cmp", "com.motorola.cmp" + ACTIVITIES[i][j][0]);
				t.addActivity(new Intent().setComponent(act), ACTIVITIES[i][j][1]);
			}
			addTab(t);
		}
		setDefaultTab(0);

		// process any incoming intent to launch to specific screen
		String gotoTab = null;
		// An intent can name a start screen by tag in KEY_SET_TAB, and the whole extras bundle
		// then goes to that screen; otherwise the first tab is shown.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			gotoTab = b.getString(KEY_SET_TAB);
			if (gotoTab != null) {
				setCurrentTab(gotoTab, b, null, null, false);
			}
			
			if (b.getBoolean(KEY_SHOW_MEDIA_IO_WARNING, false)) {
				NotificationUtilities.cancelPlayingNotification(this);
				MessageDialog.showOk(new ExternalDiskErrorDialog(this), getString(R.string.sd_error));
			}

			if (b.getBoolean(KEY_HEADSET_LONG_PRESS, false)) {
				handleLongPress();
			}
		}
		if (gotoTab == null) {
			setCurrentTab(0);
		}

		// check the login after a short delay
		handler.postDelayed(mCheckLogin, 150L);
		// The login check runs 150 ms later and is cancelled in onPause if still pending; the
		// notices check starts at once on its own thread.
		checkNotices();

		// process URIs
		Intent intent = getIntent();
		// Data URIs, such as playlist files or media store entries, are routed by
		// handleIncomingUri; an empty URI string is ignored.
		Uri uri = intent.getData();
		if (uri != null && uri.toString().length() > 0) {
			handleIncomingUri(uri, intent.getType());
		}
		checkForIncomingPlaylist(getIntent());

		// prepare social networking logos
		SocialNetwork.prepareRemoteLogos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starting the service before binding keeps it running after onPause unbinds.
		startService(new Intent(this, PelvaZoMPD.class));
		bindService(new Intent(this, PelvaZoMPD.class), mConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(mRec, new IntentFilter("pelvazo.intent.action.MODE_CHANGED"));
		// Refreshes the tab icons at once, since mode broadcasts sent while paused were not
		// received.
		invalidateMode();
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Location updates come only from the network provider, and only if the device has one: at
		// most every 900000 ms (15 minutes) and after a move of 500 meters.
		if(lm.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			Log.d("PelvaZo", "registering for location updates");
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 900000L, 500, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume: the pending login check and drawer close are dropped, and the binding,
		// receiver, status listener and location updates are released.
		handler.removeCallbacks(mCheckLogin);
		handler.removeCallbacks(mPostClose);
		unbindService(mConnection);
		unregisterReceiver(mRec);
		if(mpInterface != null) {
			try {
				mpInterface.removeStatusChangedListener(mStatusChangedBinder);
			} catch (RemoteException e) {
				Log.e("PelvaZo", "could not remove status binder listener");
			}
		}
		// With the binding gone, play requests made before the next connection are queued in
		// mRunOnConnect.
		mpInterface = null;
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (lm.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			Log.d("PelvaZo", "unregistering for location updates");
			lm.removeUpdates(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Refreshes the tab icons on the UI thread whenever the mode-changed broadcast arrives.
	 */
	private class ModeChangeReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				public void run() {
					invalidateMode();
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	private final Runnable mCheckLogin = new Runnable() {
		public void run() {
			checkLogin();
		}
	};

	/**
	 * User.getInstance runs on a new thread so the UI thread is not blocked; the result reaches
	 * the UI only through the handler, which shows the toast.
	 */
	private void checkLogin() {
		Thread t = new Thread() {
			public void run() {
				User u = User.getInstance(MainActivity.this);
				// verificationStatus 3 is the only value that triggers the login toast and the
				// failed sign-in event.
				if (u.verificationStatus == 3) {
					handler.sendEmptyMessage(MESSAGE_UPDATE_YOUR_LOGIN_INFO);
					FlurryAgent.onEvent("pelvazo fail signin");
				} else {
					FlurryAgent.onEvent("pelvazo signin");
				}
			}
		};
		t.start();
	}

	/**
	 * The version check and the system message feed are asked off the UI thread. A newer version
	 * and an unread message are each shown through the handler.
	 */
	private void checkNotices() {
		Thread t = new Thread() {
			public void run() {
				// UpdateManager.getInstance is called on this worker thread; a version that is not
				// current raises the upgrade dialog through the handler.
				if (!UpdateManager.getInstance(MainActivity.this).isCurrent) {
					handler.sendEmptyMessage(MESSAGE_NEW_VERSION_EXISTS);
				}
				SystemMessageFetcher.SysMessage msg = new SystemMessageFetcher().getUnreadMessage(MainActivity.this);
				if (msg != null) {
					// The field is set before the message is sent, so the handler reads this
					// message.
					mSysMsg = msg;
					handler.sendEmptyMessage(MESSAGE_SHOW_SYS_MSG);
				}
			}
		};
		t.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public static boolean isInLandscapeOrientation() {
		return (isInLandscapeMode);
	}

	///////////////////////////////////////////////////////////////
	/////////////// INITIALIZATION METHODS ////////////////////////
	///////////////////////////////////////////////////////////////

	@Override
	protected void onNewIntent(Intent i) {
		// Handles a new intent for the running activity like onCreate does, except that with no
		// KEY_SET_TAB the current tab stays as it is.
		super.onNewIntent(i);
		Bundle b = i.getExtras();
		if (b != null) {
			String gotoTab = b.getString(KEY_SET_TAB);
			if (gotoTab != null) {
				setCurrentTab(gotoTab, b, false);
			}
			if (b.getBoolean(KEY_SHOW_MEDIA_IO_WARNING, false)) {
				NotificationUtilities.cancelPlayingNotification(this);
				MessageDialog.showOk(new ExternalDiskErrorDialog(this), getString(R.string.sd_error));
			}
			if (b.getBoolean(KEY_HEADSET_LONG_PRESS, false)) {
				handleLongPress();
			}
		}

		Uri uri = i.getData();
		if (uri != null && uri.toString().length() > 0) {
			handleIncomingUri(uri, i.getType());
		}
		checkForIncomingPlaylist(i);
	}


	/**
	 * Handles the playlist directory MIME type. With no "playlist" extra, the playlists list
	 * opens; otherwise the extra must parse as a playlist id. For example, "12" opens the library
	 * and calls startPlayingMusic with playlist 12, artist and album 0, and random false, while
	 * "abc" only shows a toast.
	 */
	private void checkForIncomingPlaylist(Intent i) {
		if (i.getType() != null && "vnd.android.cursor.dir/playlist".equals(i.getType())) {
			if (!StringUtilsExtended.hasChars(i.getStringExtra("playlist"))) {
				setCurrentTab(MainActivity.TAG_LIB_PLAYLISTS, null, false);
				return;
			}
			try {
				int pls = Integer.parseInt(i.getStringExtra("playlist"));
				setCurrentTab(MainActivity.TAG_LIB_MAIN, null, false);
				startPlayingMusic(0, 0, pls, false, null, 0, 0, 4);
			}
			catch (NumberFormatException nfe) {
				Toast.makeText(getApplicationContext(), R.string.error_playing_songs, Toast.LENGTH_LONG)
				.show();
			}
		}
	}


	///////////////////////////////////////////////////////////////
	/////////////// MENU //////////////////////////////////////////
	///////////////////////////////////////////////////////////////


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflates the settings-only menu each time the menu is prepared.
		super.onPrepareOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.settings_only_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings: {
			Intent iPrefs = new Intent(this, MainPreferencesActivity.class);
			startActivity(iPrefs);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void launchLanguageChooser() {
		Intent i = new Intent(this, LanguageSelectionActivity.class);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_LANGUAGE && data != null) {
			data.getExtras();
		}
	}

	protected void launchUpgrade() {
		try {
			// Opens a market search; if no app handles market URIs, the exception is caught and a
			// toast is shown instead.
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://search?q=pelvazo"));
			startActivity(i);
		} catch (android.content.ActivityNotFoundException anfe) {
			Toast.makeText(getApplicationContext(), getString(R.string.market_not_found), Toast.LENGTH_LONG)
			.show();
		}
	}




	///////////////////////////////////////////////////////////////
	/////////////// LOGIC METHODS /////////////////////////////////
	///////////////////////////////////////////////////////////////

	private final Handler handler = new Handler() {
		// Created on the UI thread as a field, so background threads send codes here to show
		// toasts and dialogs.
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_UPDATE_YOUR_LOGIN_INFO) {
				Toast.makeText(getApplicationContext(), getString(R.string.login_invalid_toast), Toast.LENGTH_LONG).show();
			}
			else if (msg.what == MESSAGE_NEW_VERSION_EXISTS) { 
				(new MessageDialog.Builder(new ErrorDialog(MainActivity.this)))
				.setMessage(R.string.upgrade_available)
				.setPositive(R.string.yes, new Runnable() {
					public void run() {
						launchUpgrade();
					}
				})
				.setNegative(R.string.later, null)
				.show();
			}
			else if (msg.what == MESSAGE_KILL_PD) {
				// Dismisses only a dialog that exists and is showing, so the message does nothing
				// when none is up.
				if (mPd != null && mPd.isShowing()) {
					mPd.dismiss();
				}
			}
			else if (msg.what == MESSAGE_SHOW_SYS_MSG) {
				try {

					// Builds the dialog from mSysMsg, adding a more-info button only when the
					// message has a URL; any failure while building is logged instead of escaping
					// the handler.
					MessageDialog.Builder lDialog = 
						new MessageDialog.Builder(new ErrorDialog(MainActivity.this))
					.setMessage(mSysMsg.msg_body) 
					.setPositive(R.string.ok, null);

					if (StringUtilsExtended.hasChars(mSysMsg.url)) {
						lDialog.setNegative(R.string.more_info, new Runnable() {
							// Captures the message now, so the button opens this URL even if
							// mSysMsg is replaced before it is pressed.
							final SystemMessageFetcher.SysMessage mMsg = mSysMsg;
							public void run() {
								Bundle b = new Bundle();
								b.putString("goto_url", mMsg.url);
								// Opens the community web screen with the URL under "goto_url".
								setCurrentTab(TAG_COM_WEB, b, false);
							}
						});
					}
					lDialog.show();

				} catch (Exception lExcept) {
					Log.e(getString(R.string.app_name), "handling [MESSAGE_SHOW_SYS_MSG]", lExcept);
				}
			}
			else if (msg.what == MESSAGE_LAUNCH_LANGUAGES) {
				launchLanguageChooser();
			}
		}
	};


	/**
	 * Synchronized. When unbound, the call and all its arguments are queued and run again after
	 * onServiceConnected sets mpInterface. The player screen opens only when the service reports
	 * success; false shows the storage error dialog, and a remote failure is only logged.
	 */
	public synchronized void startPlayingMusic(final int artist_id,
			final int album_id,
			final int playlist_id,
			final boolean random, final String filter, final int start_pos, final int start_id, final int startedFrom) {
		if (mpInterface == null) {
			Runnable r = new Runnable() {
				public void run() {
					startPlayingMusic(artist_id, album_id, playlist_id, random, filter, start_pos, start_id, startedFrom);
				}
			};
			mRunOnConnect.add(r);
		} else {
			try {
				boolean success = mpInterface.startPlaying(artist_id, album_id, playlist_id, random, filter, start_pos, start_id, startedFrom);
				if (success) {
					Intent intent = new Intent(this, MusicPlayerActivity.class);
					startActivity(intent);	
				}
				else {
					MessageDialog.showOk(new ExternalDiskErrorDialog(MainActivity.this), 
							getString(R.string.sd_error));
				}

			} catch (RemoteException e) {
				Log.e(getString(R.string.app_name), e.toString());
			}

		}
	}

	public void startPlayingMusic(Cursor c, int pos, final int startedFrom, final int idFrom) {
		// startedFrom 4 logs the playlist-played analytics event.
		if (4 == startedFrom) {
			FlurryAgent.onEvent("playlist played");
		}
		// Collects every id in the cursor; a null or empty result ends the call without playing or
		// queueing.
		final int[] songs = SQLUtils.getAllIds(c);
		if (songs != null && songs.length > 0) {
			final int _pos = pos;
			if (mpInterface == null) {
				
				Runnable r = new Runnable() {
					public void run() {
						startPlayingMusic(songs, _pos, startedFrom, idFrom);
					}
				};
				mRunOnConnect.add(r);
			} else {
				startPlayingMusic(songs, pos, startedFrom, idFrom);
			}
		}
	}

	/**
	 * Requires mpInterface to be set; both shown callers reach it only after checking it, or from
	 * the connect queue.
	 */
	public void startPlayingMusic(final int[] songs, int pos, int startedFrom, int idFrom) {
		try {
			mpInterface.startPlayingSongIds(songs, pos, startedFrom, idFrom);
			Intent intent = new Intent(this, MusicPlayerActivity.class);
			startActivity(intent);
		} catch (RemoteException e) {
			Log.e("PelvaZo", "RemoteException", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and routed to goBack, so it never reaches the default key
		// handling here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void handleIncomingUri(final Uri uri, String type) {
		// A PLS playlist is read from a local file on this thread, or fetched over HTTP on a new
		// thread, and the stream is closed in both cases; any other type is treated as a single
		// song.
		if ("audio/x-scpls".equals(type)) {
			try {
				if ("file".equals(uri.getScheme())) {
					InputStream is = null;
					try {
						is = new FileInputStream(uri.getPath());
						processStreamPLS(uri, is);
					}
					finally {
						if (is != null) {
							try {
								is.close();
							}
							catch (IOException ioe) {
								Log.e(getString(R.string.app_name), "error closing stream", ioe);
							}
						}
					}
				} else if ("http".equals(uri.getScheme())) {
					final Uri _uru = uri;
					(new Thread(new Runnable() {
						// The network fetch runs off the UI thread; any failure is logged and no
						// screen opens.
						public void run() {
							InputStream stream = null;
							try {
								HttpClient client = HttpUtils.getThreadSafeClient();
								HttpGet get = new HttpGet(uri.toString());
								HttpResponse response = client.execute(get);
								stream = response.getEntity().getContent();
								processStreamPLS(_uru, stream);
							}
							catch (Exception x) {
								Log.e(getString(R.string.app_name), "error parsing remote playlist", x);
							}
							finally {
								if (stream != null) {
									try {
										stream.close();
									}
									catch (IOException ioe) {
										Log.e(getString(R.string.app_name), "error closing stream", ioe);
									}
								}
							}
						}
					})).start();
				}
			} catch (Exception e) {
				Log.e(getString(R.string.app_name), "error reading playlist", e);
			}
		} else {
			String filename = "";
			String scheme = uri.getScheme();
			Song song = new Song();

			// A file path is looked up in the media store; a found id loads the full Song,
			// otherwise only the path is set.
			if("file".equals(scheme))
			{
				song.song_type = 1;
				filename = uri.getPath();
				if (filename != null) {
					filename = filename.replace("file://", "");
				}
				int id = MediaStoreUtils.getSongIdFromPath(this, filename);
				if(id > 0) {
					try {
						song = new Song(this, id);
					} catch (Song.SongNotFoundException e) {
						song.path = filename;
					}
				} else {
					song.path = filename;
				}
			} else {
				/*
				 * content://media/external/audio/media/11810747/
				 */
				if (uri.toString().contains("content://media/external/audio/media/")) {
					// The id comes from the last path segment, such as 11810747. A parse failure
					// leaves 0, and the Song then gets filename as its path. A URI of any other
					// scheme or form yields a Song with no fields set here.
					int songId = 0;
					try {
						songId = Integer.parseInt(uri.getLastPathSegment());
					}
					catch (Exception nfe) {
						Log.e("PelvaZo", "failed to parse content uri");
					}
					song.song_type = 1;
					if (songId > 0) {
						try {
							song = new Song(this, songId);
						} 
						catch (Song.SongNotFoundException e) {
							song.path = filename;
						}
					}
					else {
						song.path = filename;
					}
				}
			}
			final Song song_f = song;
			// The single song is handed to the library screen in a one-element array under
			// "songs".
			runOnUiThread(new Runnable() {
				public void run() {
					Bundle b = new Bundle();
					b.putParcelableArray("songs", new Song[] { song_f });
					setCurrentTab(TAG_LIB_MAIN, b, false);
				}
			});
		}
	}

	/**
	 * Parses the stream into songs, and an empty result opens nothing. If Song.isShoutCast holds
	 * for the first song, the whole playlist becomes one station whose tune URL is the playlist
	 * location itself, a file path or the full URI; otherwise all songs go to the library screen.
	 */
	private void processStreamPLS(final Uri uri,
			InputStream is) {
		ParserPLS parser = new ParserPLS(this);
		final Song[] songs = parser.parse(is);
		if (songs.length != 0) {
			if (Song.isShoutCast(songs[0].song_type)) {
				final ShoutCastStation station = new ShoutCastStation();
				if ("file".equals(uri.getScheme())) {
					station.tune_url = uri.getPath();
				} else {
					station.tune_url = uri.toString();
				}

				// Posted to the UI thread because the HTTP branch calls this method from a worker
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Bundle b = new Bundle();
						b.putParcelable("shoutcast_station", station);
						setCurrentTab(TAG_RADIO_SC_MAIN, b, false);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Bundle b = new Bundle();
						b.putParcelableArray("songs", songs);
						setCurrentTab(TAG_LIB_MAIN, b, false);
					}
				});
			}
		}
	}


	/**
	 * Same queue-or-play pattern as the id-based overload, but with explicit songs and no success
	 * check before opening the player.
	 */
	public void startPlayingMusic(final Song[] songs, final int position) {
		if (mpInterface == null) {
			Runnable r = new Runnable() {
				public void run() {
					startPlayingMusic(songs, position);
				}
			};
			mRunOnConnect.add(r);
		} else {
			try {
				mpInterface.startPlayingSongs(songs, position);
				Intent intent = new Intent(this, MusicPlayerActivity.class);
				startActivity(intent);

			} catch (RemoteException e) {
				Log.e(getString(R.string.app_name), e.toString());
			}
		}
	}


	/**
	 * Asks the service to pause through an intent action, which works whether or not it is bound.
	 * It then casts the playlist item at pos to YouTubeVideo and launches it by video id.
	 */
	public void startPlayingVideo(final int playlist_id, final int pos, final int song_id) {
		Intent pauseMPD = new Intent(this, PelvaZoMPD.class);
		pauseMPD.setAction("pelvazo.intent.action.PAUSE_IF_PLAYING");
		startService(pauseMPD);

		Playlist p = new Playlist(this, playlist_id);
		YouTubeVideo v = (YouTubeVideo)p.getVideo(pos);
		LaunchUtil.launchYoutube(this, v.video_id);
	}

	public void startPlayingVideo(final Video[] videos, final int startPos) {
		Intent pauseMPD = new Intent(this, PelvaZoMPD.class);
		pauseMPD.setAction("pelvazo.intent.action.PAUSE_IF_PLAYING");
		startService(pauseMPD);

		// startPos must be a valid index. A video that is not a YouTubeVideo plays in the in-app
		// player.
		if (!(videos[startPos] instanceof YouTubeVideo)) {
			startActivity(new Intent(this, VideoPlayer.class).putExtra(VideoPlayer.KEY_VIDEO, (Parcelable)videos[startPos]));
			return;
		}
		YouTubeVideo v = (YouTubeVideo)videos[startPos];
		LaunchUtil.launchYoutube(this, v.video_id);
	}



	public void startPlayingShoutCast(final ShoutCastStation station) {
		Log.v("PelvaZo", "Attempting to play: " + station);
		// When configured, the call state is checked first, so a request made during a call is
		// dropped with a toast rather than queued.
		if (AppConfigSettings.disablePlaybackStartDuringCall()) {
			TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (tmgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				Toast.makeText(this.getApplicationContext(), R.string.sc_incall_error, Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (mpInterface == null) {
			Runnable r = new Runnable() {
				public void run() {
					startPlayingShoutCast(station);
				}
			};
			mRunOnConnect.add(r);
		} else {
			try {
				mpInterface.startPlayingShoutCast(station);
				Intent intent = new Intent(this, ShoutcastPlayerActivity.class);
				startActivity(intent);
			}
			catch (RemoteException e) {
				Log.e(getString(R.string.app_name), e.toString());
			}
		}
	}

	/**
	 * When bound, calls startPlayingMusic with artist, album and playlist ids 0 and random true,
	 * unless the status is null or its mode is 3. When unbound, it queues itself for replay after
	 * connecting.
	 */
	private void handleLongPress() {
		if(mpInterface != null) {
			MPDStatus status;
			try {
				status = mpInterface.getMPDStatus();
				if(status != null && status.mode != 3) {
					startPlayingMusic(0, 0, 0, true, null, 0, 0, 1);
				}
			} catch (RemoteException e) {
				Log.e("PelvaZo", "RemoteException", e);
			}
		} else {
			Runnable r = new Runnable() {
				public void run() {
					handleLongPress();
				}
			};
			mRunOnConnect.add(r);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Closes the drawer only if it is open; it is posted with a delay from several places and
	 * cancelled when the drawer opens or the activity pauses.
	 */
	private final Runnable mPostClose = new Runnable() {
		public void run() {
			if (null != mSlider) {
				if (mSlider.isOpened()) {
					mSlider.animateToggle();
				}
			}
		}
	};

	public void onLocationChanged(Location location) {
		Log.d(getString(R.string.app_name), 
				"Location Changed: " + 
				"Provider: " + location.getProvider() + " " + 
				"latitude: " + String.valueOf(location.getLatitude()) + " " + 
				"longitude: " + String.valueOf(location.getLongitude()));
		// Stores the latest fix as floats in the same preferences file, so precision is cut to
		// about seven significant digits; commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		e.putFloat("last_location_lat", (float)location.getLatitude());
		e.putFloat("last_location_lng", (float)location.getLongitude());
		e.commit();
	}


	@Override
	public void setCurrentTab(final int tab, final Bundle extras, final boolean reverseAnim) {
		// Tab indices above 1 go through the data-usage warning, with the switch passed as a
		// runnable. MainActivity.super reaches the parent version directly, so the runnable does
		// not re-enter this override and warn again.
		if (tab > 1) {
			// we give a warning about data usage DURING CERTAIN CONDITIONS
			DataModeWarningDialog.showWarningIfNeeded(MainActivity.this, new Runnable() {
				public void run() {
					MainActivity.super.setCurrentTab(tab, extras, reverseAnim);
				}
			});
		}
		else {
			super.setCurrentTab(tab, extras, reverseAnim);
		}
	
	}

	///////////////////////////////////////////////////////////////
	/////////////// LISTENERS /////////////////////////////////////
	///////////////////////////////////////////////////////////////


	public void onProviderDisabled(String provider) {
		Log.d("PelvaZo", "onProviderDisabled()");
	}

	public void onProviderEnabled(String provider) {
		Log.d("PelvaZo", "onProviderEnabled()");
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	private void setMusicTabState(ImageView view, boolean flag) {
		view.setImageResource(flag ? R.drawable.tab_music_playing : R.drawable.tab_music);
		view.setBackgroundResource(flag ? R.drawable.bg_tab_playing : R.drawable.bg_tab);
	}

	/**
	 * Does nothing when the radio tab is hidden, since index 1 then holds a different tab.
	 */
	private void setRadioTabState(ImageView view, boolean flag) {
		if (!AppConfigSettings.hideRadioTab()) {
			view.setImageResource(flag ? R.drawable.tab_radio_playing : R.drawable.tab_radio);
			view.setBackgroundResource(flag ? R.drawable.bg_tab_playing : R.drawable.bg_tab);
		}
	}

	/**
	 * Reads a static status snapshot, so it works without the binding. Mode 1 lights the music
	 * tab, modes 2 and 3 the radio tab, and any other mode neither; a lit tab shows the playing
	 * look only when status is 0 or 6.
	 */
	private void invalidateMode() {
		MPDStatus status = PelvaZoMPD.peekStatus();
		mMode = status.mode;
		// Tab 0 is always the library group because that group is never skipped; tab 1 is the
		// radio group only while radio is shown.
		ImageView local = (ImageView) getTabHolder().getTab(0).getIndicator();
		ImageView radio = (ImageView) getTabHolder().getTab(1).getIndicator();
		boolean active = status.status == 0 || status.status == 6;
		
		if (mMode == 1) {
			setMusicTabState(local, active);
			setRadioTabState(radio, false);
		} else if (mMode == 2 || 
				mMode == 3) {
			setMusicTabState(local, false);
			setRadioTabState(radio, active);
		} else {
			setMusicTabState(local, false);
			setRadioTabState(radio, false);
		}
	}

	@Override
	protected boolean onTabClicked(int tab) {
		// While status is 0 or 6, clicking the tab of the current mode also opens its player: tab
		// 0 with mode 1, and tab 1 with mode 2 or mode 3, each opening its own player.
		MPDStatus status = PelvaZoMPD.peekStatus();
		mMode = status.mode;
		if (status.status == 0 || status.status == 6) {
			if (tab == 0 && mMode == 1) {
				startActivity(new Intent(this, MusicPlayerActivity.class));
			} else if (tab == 1 && mMode == 2) {
				startActivity(new Intent(this, ShoutcastPlayerActivity.class));
			} else if (tab == 1 && mMode == 3) {
				startActivity(new Intent(this, FMPlayerActivity.class));
			}
		}
		
		boolean ret = false;
		
		// With no FM and a nonzero stream id, the radio tab either launches an external app from a
		// configured action and data URI pair, or opens the stream main screen unless tab 1 is
		// already current; ret stays false.
		if (tab == 1 && AppConfigSettings.FM_TYPE == FMType.NO_FM &&
				AppConfigSettings.shoutcastId() != 0) {
			String[] radioLaunchComponents = AppConfigSettings.replaceShoutcastWithExternalRadio();
			if(radioLaunchComponents != null) {
				Intent toSend  = new Intent(radioLaunchComponents[0], Uri.parse(radioLaunchComponents[1]));
				startActivity(toSend);
			} else {
				int i = getCurrentTabIndex();
				if (i != 1) {
					DataModeWarningDialog.showWarningIfNeeded(MainActivity.this, new Runnable() {
						@Override
						public void run() {
							setCurrentTab(MainActivity.TAG_RADIO_SC_MAIN);
						}
					});
				}
			}
		} else if(tab == 1 && AppConfigSettings.shoutcastId() == 0 &&
				AppConfigSettings.FM_TYPE != FMType.NO_FM) {
			// With FM and a zero stream id, the FM player is started; ret is false when it starts
			// and true when no FM type matched.
			ret = !startFMPlayer(this);
		} else if (((tab == 2 && !AppConfigSettings.hideRadioTab()) || (tab == 1 && AppConfigSettings.hideRadioTab()))
				&& !AppConfigSettings.supportsYouTube() && !AppConfigSettings.hideVideoTab()
		) {
			// Reached for the video tab, index 2 or index 1 with radio hidden, when YouTube is
			// unsupported and video is shown; it opens the channel list instead.
			DataModeWarningDialog.showWarningIfNeeded(MainActivity.this, new Runnable() {
				@Override
				public void run() {
					setCurrentTab(MainActivity.TAG_VIDEO_CHANNELS);
				}
			});

		} else if (tab == 1 && AppConfigSettings.hideRadioTab()) {
			// With radio hidden and the previous branch not taken, tab 1 is the video tab and
			// opens the video main screen.
			DataModeWarningDialog.showWarningIfNeeded(MainActivity.this, new Runnable() {
				@Override
				public void run() {
					setCurrentTab(MainActivity.TAG_VIDEO_MAIN);
				}
			});
		} else {
			ret = super.onTabClicked(tab);
		}
		return ret;
	}

	/**
	 * Null while unbound, so callers must check it.
	 */
	public IPelvaZoMPD getPlayerBinding() {
		return mpInterface;
	}
	
	/**
	 * 
	 * @param ctx the context to use when starting a new activity
	 * @return true if the fm player was started, false if not.
	 */
	public static boolean startFMPlayer(Context ctx) {
		// Any other FM type, including NO_FM, returns false without starting anything.
		if (AppConfigSettings.FM_TYPE == FMType.INTERNAL_FM) {
			ctx.startActivity(new Intent(ctx, FMPlayerActivity.class));
			return true;
		}
		else if (AppConfigSettings.FM_TYPE == FMType.EXTERNAL_FM) {
			ctx.startActivity(AppConfigSettings.getExternalFMIntent(ctx));
			return true;
		}
		return false;
	}


	private final IStatusChangedListener.Stub mStatusChangedBinder = new IStatusChangedListener.Stub() {
		
		@Override
		public void onStatusChanged(MPDStatus status) throws DeadObjectException {
			// Service callbacks arrive on a binder thread, so the refresh is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateMode();
				}
			});
		}

		@Override
		public boolean isShowingLyrics() throws RemoteException {
			return false;
		}
	};
	
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Each connection registers the status listener again, matching its removal in
			// onPause, and then drains the queue in order.
			mpInterface = IPelvaZoMPD.Stub.asInterface(service);
			try {
				mpInterface.addStatusChangedListener(mStatusChangedBinder);
			} catch (RemoteException e) {
				Log.e("CMP", "Exception registering listener: ", e);
			}
			if (mRunOnConnect != null && mRunOnConnect.size() > 0) {
				// Runs the oldest runnable before removing it; with mpInterface now set, replayed
				// calls take the bound path instead of queueing again.
				while (mRunOnConnect.size() > 0) {
					mRunOnConnect.get(0).run();
					mRunOnConnect.remove(0);
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
		}
	};



	@Override
	public synchronized void setCurrentTab(String tag, Bundle extras, Animation animIn, Animation animOut,
			boolean finishOnLeave) {
		// Raises the drawer above the newly shown screen and schedules it to close.
		super.setCurrentTab(tag, extras, animIn, animOut, finishOnLeave);
		if (null != mSlider) {
			// this bit of code ensures that the slider always stays on top of every page
			mSlider.bringToFront();
			handler.postDelayed(mPostClose, TAB_SLIDER_CLOSE_DELAY);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch outside the open drawer closes it, and the event is still dispatched.
		// Coordinates are shifted by the content frame's window position: with the frame at (0,
		// 75), a touch at (100, 300) tests (100, 225) against the drawer's hit rect.
		if (null != mSlider && mSlider.isOpened()) {
			Rect slider = new Rect();
			mSlider.getHitRect(slider);
			int[] xy = new int[2];
			getContentFrame().getLocationInWindow(xy);
			int content_x = (int)ev.getX() - xy[0];
			int content_y = (int)ev.getY() - xy[1];
			if (!slider.contains(content_x, content_y)) {
				mSlider.animateToggle();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// open the slider and focus the current tab when DPAD left/right is pressed while none of the top-level tabs is focused
		if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			View focusedView = getCurrentFocus();
			// EditText is excluded so arrow keys still move the text cursor; the return value is
			// that of requestFocus, so the key is consumed when focus moves.
			if (!(focusedView instanceof EditText) && getTabHolder().findFocus() == null) {
				if (null != mSlider && !mSlider.isOpened()) {
					mSlider.animateToggle();
				}
				return getCurrentTab().getIndicator().requestFocus();
			}
		}
		return super.dispatchKeyEvent(event);
	}



}
