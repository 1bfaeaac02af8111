/*
 * Shows a song's title, album, artist, lyrics and cover art, with an optional buy button and an
 * options menu built around that song. onCreate reads the song and two flags from the launch
 * extras or saved state, builds the views in initLayout, and then passes the song to setSong,
 * which fills the text views and hands it to the lyric and art views. The lyric view's status
 * decides whether the resync item is enabled. Menu actions either open other screens with the
 * song's artist and title or finish with result 1. getExtras and getPreviousState are hooks that
 * subclasses can override to supply the song bundle.
 */
package com.motorola.cmp.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.LanguageServer;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.dialog.DataModeWarningDialog;
import com.motorola.cmp.community.external.BlipActivity;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.store.BuySongActivity;
import com.motorola.cmp.video.GeneralVideoResultsActivity;
import com.motorola.cmp.views.AbsLyricView;
import com.motorola.cmp.views.AlbumView;
import com.motorola.cmp.views.SimpleLyricTextView;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.media.MediaCursorFetcher;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.partner.store.MerchantSession;
import com.pelvazo.common.tabs.TabExtraOptionsMenu;

/**
 * An activity that renders the details of the given song.  This versatile screen is meant for shows
 * lyrics, album art, and access to the Store.
 */
public class SongDetailsActivity extends Activity 
								 implements TabExtraOptionsMenu {
	/**
	 * Extra keys read in onCreate: a parcelable Song, whether to show the buy button (default
	 * true), and whether the album view saves cached art (default false).
	 */
	public static final String KEY_SONG			= "song";
	public static final String KEY_SHOW_STORE 	= "store";
	public static final String KEY_CACHE_ART	= "cache_art";
	/**
	 * Set only by setSong; the store, video and map actions dereference it without a null check.
	 */
	protected Song mSong;
	
	protected boolean mShowStore;
	protected boolean mCacheArt;
	private SimpleLyricTextView mLyrics;
	private AlbumView mArt;
	/**
	 * Kept from onCreateOptionsMenu so the lyric listener can update the resync item; until a menu
	 * is created it stays null and the listener does nothing.
	 */
	private Menu mMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MemoryLeaksManager.getInstance().monitorObject(this);
		
		// Launch extras take precedence; the saved bundle is consulted only when the intent
		// carries no extras.
		Bundle b = getExtras();
		if (b == null)
			b = getPreviousState(savedInstanceState);
		if (b == null)
			throw new IllegalArgumentException("No song details supplied");
			
		Song s = (Song)b.getParcelable(KEY_SONG);
		mShowStore = b.getBoolean(KEY_SHOW_STORE, true);
		mCacheArt = b.getBoolean(KEY_CACHE_ART, false);		
		// With no merchant session available, the store button is forced off whatever the extra
		// requested.
		if (AppConfigSettings.getNewMerchantSession(this) == null)
			mShowStore = false;
				
		// The flags must be read before this call, because initLayout uses mShowStore for the
		// button's visibility and mCacheArt for the album view.
		initLayout();
		if (s == null)
			throw new IllegalArgumentException("No song details supplied");
		setSong(s);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
	
		// Reloads lyrics in the current default language on every resume, so a language changed
		// while away, for example in settings, is picked up.
		mLyrics.setSong(mSong, LanguageServer.getDefaultLanguage(this));
	}
	
	protected void initLayout() {
		setContentView(R.layout.song_details);
		mLyrics = (SimpleLyricTextView)findViewById(R.id.lyricView);
		mLyrics.setProgressBar((ProgressBar)findViewById(R.id.progress));
		// Keeps the resync item's enabled state in step with whether lyrics were found, since
		// status changes can arrive after the menu exists.
		mLyrics.registerLyricStatusListener(new AbsLyricView.LyricStatusListener() {
			public void lyricStatusChanged(int status) {
				if (mMenu != null) {
					MenuItem mi = mMenu.findItem(R.id.menu_resync);
					if (mi != null) 
						mi.setEnabled(mLyrics != null && mLyrics.hasLyrics());
				}
			}
		});
		
		mArt = (AlbumView)findViewById(R.id.albumcover);
		mArt.setSaveCache(mCacheArt);
		
		View store = findViewById(R.id.btnBuy);
		// A hidden button also gets no click listener.
		store.setVisibility((mShowStore ? View.VISIBLE : View.GONE));
		if (mShowStore) {
			store.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchStore();
				}
			});
		}
	}
	
	// Public Interface -------------------------------------------------
	
	public void setSong(Song s) {
		mSong = s;
		((TextView)findViewById(R.id.text1)).setText(MediaCursorFetcher.formatString(this, mSong.title, R.string.unknown_track));
		// An empty album hides the second line entirely, while title and artist always stay shown,
		// with a fallback string resource passed to formatString.
		if (StringUtilsExtended.hasChars(mSong.album))
			((TextView)findViewById(R.id.text2)).setText(MediaCursorFetcher.formatString(this, mSong.album, R.string.unknown_album));
		else
			((TextView)findViewById(R.id.text2)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text3)).setText(MediaCursorFetcher.formatString(this, mSong.artist, R.string.unknown_artist));
		
		mLyrics.setSong(s);
		mArt.setSong(s);
	}
	
	// Actions -------------------------------------------------------
	
	private void launchStore() {
		// A fresh session is fetched on each click rather than reusing the onCreate check; if it
		// is now null the click does nothing. An internal store gets the purchase screen with
		// album, artist and title extras, and an external store builds its own intent from the
		// same three values.
		MerchantSession ms = AppConfigSettings.getNewMerchantSession(this);
		if (ms != null) {
			Intent i;
			if (!ms.isExternalStore()) {
				i = new Intent(this, BuySongActivity.class);
				i.putExtra("album_title", mSong.album);
				i.putExtra("artist_name", mSong.artist);
				i.putExtra("song_title", mSong.title);
			} else {
				i = ms.getExternalIntent(mSong.artist, mSong.album, mSong.title);
			}
			startActivity(i);
		}
	}
	
	// Subclass Hooks -------------------------------------------------------
	
	protected Bundle getExtras() {
		// Hook: subclasses can supply the song bundle from another source.
		return getIntent().getExtras();
	}
	
	/**
	 * By default returns the saved-instance bundle unchanged; it is used only when getExtras
	 * returns null.
	 */
	protected Bundle getPreviousState(Bundle b) {
		return b;
	}
	
	
	// Menu Support ---------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is shown for a missing song, a null artist or the literal artist "<unknown>";
		// returning false also leaves mMenu null.
		if (mSong == null || mSong.artist == null || mSong.artist.equals("<unknown>"))
			return false;
	
		super.onCreateOptionsMenu(menu);
		mMenu = menu;
		// This overload adds the settings item; the public one-argument overload omits it.
		appendMenuItems(menu, true);	
		return true;
	}	
		
	/**
	 * Shows the resync option only when lyrics are available.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.menu_resync);
		// Hidden here as well as disabled by the listener, so the item is absent whenever no
		// lyrics are loaded.
		if (mi != null) 
			mi.setVisible(mLyrics != null && mLyrics.hasLyrics());
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.menu_blip:
				BlipActivity.showBlipDialog(this, mSong);
				break;
				
			case R.id.menu_videos: {
				// findVideos is passed as a callback to the data-mode warning dialog rather than
				// called directly.
				DataModeWarningDialog.showWarningIfNeeded(this, new Runnable() {
					public void run() {
						findVideos();
					}
				});
				break;
			}
			
			case R.id.menu_music_maps: {
				launchMusicMap();
				break;
			}
			
			case R.id.menu_resync: {
				// Resync closes this screen with result code 1, which the calling activity
				// receives.
				setResult(1);
				finish();
				break;
			}
			
			case R.id.menu_settings: {
				Intent i = new Intent(this, MainPreferencesActivity.class);
				startActivity(i);				
				break;
			}
			
			default:
				processed = super.onOptionsItemSelected(item);
		}
		
		return processed;
	}
	
	/**
	 * Launch the video tab to look for more videos matching the current song info.
	 */
	public void findVideos() {
		Intent i = new Intent(this, MainActivity.class);
		// Asks MainActivity to switch to the video results tab, with the song's artist and title
		// as the search terms.
		i.putExtra("set_tab", "video_results");
		i.putExtra(GeneralVideoResultsActivity.KEY_SEARCH_ARTIST, mSong.artist);
		i.putExtra(GeneralVideoResultsActivity.KEY_SEARCH_TITLE, mSong.title);
		startActivity(i);
	}	
	
	/**
	 * Show the map based on the current song.
	 */
	protected void launchMusicMap() {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("set_tab", "com_maps");
		i.putExtra("artist", mSong.artist);
		i.putExtra("title", mSong.title);
		startActivity(i);
		// Unlike findVideos, this screen closes after opening the map.
		finish();
	}
		
	public void appendMenuItems(Menu menu) {
		appendMenuItems(menu, false);
	}
	
	private void appendMenuItems(Menu menu, boolean showSettings) {
		getMenuInflater().inflate(R.menu.song_details_menu, menu);
		
		// Extra options for local songs
		if (Song.isLocal(mSong.song_type)) {
			getMenuInflater().inflate(R.menu.song_details_menu_local, menu);			
		}
		if (showSettings)
			getMenuInflater().inflate(R.menu.settings_only_menu, menu);
		
		// Unsupported maps or videos items are both disabled and hidden; the null checks cover
		// menus where the item was not inflated.
		if (!AppConfigSettings.supportsMaps()) {
			MenuItem mi = menu.findItem(R.id.menu_music_maps);
			if (mi != null) {
				mi.setEnabled(false);
				mi.setVisible(false);
			}
		}
		if (!AppConfigSettings.supportsYouTube()) {
			MenuItem mi = menu.findItem(R.id.menu_videos);
			if (mi != null) {
				mi.setEnabled(false);
				mi.setVisible(false);
			}
		}		
	}
	
	/**
	 * Routes tab menu selections through the same handler as the activity's own options menu.
	 */
	public boolean onMenuOptionSelected(MenuItem item) {
		return onOptionsItemSelected(item);
    }	
	
	// Flurry ---------------------------------------------------------------------
	
    @Override
    protected void onStart() {
    	super.onStart();
    	
        // Required method to start new FlurryAgent session
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));  	
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Ends the analytics session opened in onStart, so the two calls pair across each start
    	// and stop.
    	FlurryAgent.onEndSession(this);
    }	
}
