/*
 * Lists YouTube videos inside the app's tab host, loading them from one of three sources chosen in
 * init: a video array passed in a bundle, a feed URL fetched on a plain background thread, or a
 * YouTubeSearchThread run with artist, title, playlist-id or top-50-artist criteria. The bundle
 * comes from the parent TabHostActivity through initState, which runs from onCreate and again from
 * onResume. URL fetches report through handler and searches through mResListener; both dismiss the
 * progress dialog and end in initResults, which wraps mVideos in a VideoResultsAdapter. mVideos is
 * the shared state that list clicks and the context menu index into and that
 * onTabSaveInstanceState saves.
 */
package com.motorola.cmp.video;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.VideoResultsAdapter;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.LaunchUtil;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.db.VideoLibraryDB;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;
import com.pelvazo.common.twapi.YouTubeSearch;

/**
 * The General Video Search activity that will list videos.
 */
public class GeneralVideoResultsActivity extends ListActivity implements TabChildActivity {
    /**
     * Cap passed to each search started by performSearch; URL fetches and passed-in arrays are not
     * limited by it.
     */
    private static final int MAX_RESULTS = 10;
    
    private static final int MENU_ADD_LIBRARY = Menu.FIRST;
    
    private static final int MENU_ADD_PLAYLIST_TO_LIBRARY = 2432415;
    
    /**
     * Bundle keys: init reads all of them except KEY_LOADING_MESSAGE, and onTabSaveInstanceState
     * writes all of them except that key and KEY_URL.
     */
    public static String KEY_LOADING_MESSAGE = "msg";
    public static String KEY_URL = "url";
    public static String KEY_TITLE = "title";
    public static String KEY_VIDEOS = "videos";
    public static String KEY_SEARCH_ARTIST = "search_artist";
    public static String KEY_SEARCH_TITLE = "search_title";
    public static String KEY_COMMUNITY_PLAYLIST_ID = "communityPlaylistId";
    public static String KEY_COMMUNITY_TOP50_ARTIST = "top50artist";
    
    /**
     * Codes that init and its fetch thread post to handler.
     */
    private final int MESSAGE_SERVER_ERROR = 0;
    private final int MESSAGE_SHOW_RESULTS = 1;
    private final int MESSAGE_NO_RESULTS = 2;
    private final int MESSAGE_INVALIDATE_RESULTS = 3;
    
    private String mUrl;
    private String mMessage;
    private String mTitle; // for setting the header text
    
    private YouTubeVideo[] mVideos;
    
    private String mSearchArtist;
    private String mSearchTitle;
    private String mSearchPlaylistId;
    private String mSearchTop50Artist;
    private YouTubeSearchThread mSearchThread;
    
    private ProgressDialog mPD;
    
    private TextView mNoResultsTextView;
    
    private ImageView mLogoImage;
    
    /**
     * Row chosen for the context menu, -1 until a menu has been built; onContextItemSelected
     * indexes mVideos with it.
     */
    private int mContextPosition = -1;

    /**
     * The field initializer runs on the thread that creates the activity, so messages are handled
     * on that thread's looper; the fetch thread in init posts here instead of touching views
     * itself. Every message first dismisses a progress dialog that is still showing.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mPD != null && mPD.isShowing()) mPD.dismiss();
            if (msg.what == MESSAGE_SERVER_ERROR) {
                // show network error message
                MessageDialog.showOk(new NetworkErrorDialog(GeneralVideoResultsActivity.this));
            } else if (msg.what == MESSAGE_SHOW_RESULTS) {
                initResults();
            } else if (msg.what == MESSAGE_NO_RESULTS) {
                MessageDialog.showOk(new ErrorDialog(GeneralVideoResultsActivity.this), getString(R.string.no_results));
            } else if (msg.what == MESSAGE_INVALIDATE_RESULTS) {
                // Redraws the row views without replacing the adapter.
                getListView().invalidateViews();
            }
        }
    };

    /**
     * Receives the result code from the current search thread. After handling it, the listener
     * detaches itself and clears mSearchThread, so onDestroy and performSearch find no search
     * running.
     */
    public YouTubeSearchThread.OnSearchResultListener mResListener = new YouTubeSearchThread.OnSearchResultListener() {
        private final Runnable mGoBack = new Runnable() {
            @Override
            public void run() {
                goBack();
            }
        };
        
        @Override
        public void onResult(int result_code) {
            if (mPD != null && mPD.isShowing()) mPD.dismiss();
            // On a network error, both dialog actions return to the previous tab.
            if (result_code == YouTubeSearchThread.RESULT_COMMUNICATION_ERROR) {
                MessageDialog.showOk(new NetworkErrorDialog(GeneralVideoResultsActivity.this), null,
                        mGoBack,
                        mGoBack);
            } else if (result_code == YouTubeSearchThread.RESULT_FINISHED) {
                // The videos must be read here, before mSearchThread is set to null at the end of
                // this method.
                mVideos = mSearchThread.getVideos();
                initResults();
            } else if (result_code == YouTubeSearchThread.RESULT_NO_RESULTS) {
                // Playlist and top-50 lookups have fixed targets, so an empty answer is shown as a
                // network error with a retry that calls performSearch; free-text searches just
                // show the no-results text.
                if (isSearchByPlaylistId() || isSearchByTop50Artist()) {
                    MessageDialog.showRetryCancel(new NetworkErrorDialog(GeneralVideoResultsActivity.this), null,
                            new Runnable() {
                                @Override
                                public void run() {
                                    performSearch();
                                }
                            },
                            mGoBack);
                } else {
                    mNoResultsTextView.setVisibility(View.VISIBLE);
                    getListView().getEmptyView().setVisibility(View.INVISIBLE);
                }
            }
            
            mSearchThread.setOnSearchResultListener(null);
            mSearchThread = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_scrollable_loading);
        
        mLogoImage = (ImageView) findViewById(R.id.logo_image);
        mLogoImage.setVisibility(View.VISIBLE);
        mLogoImage.setImageResource(R.drawable.logo_youtube);
        
        mNoResultsTextView = (TextView) findViewById(R.id.text_no_results);
        
        // The menu only gets an item when YouTube is supported; see onCreateContextMenu.
        registerForContextMenu(getListView());
        getListView().setOnCreateContextMenuListener(this);
        
        // Passing false lets initState fall back to the tab's most recent saved state on first
        // creation.
        initState(false);
    }
    
    /**
     * A non-empty playlist id or top-50 artist switches the adapter mode and the no-results
     * handling.
     */
    protected boolean isSearchByPlaylistId() {
        return StringUtilsExtended.hasChars(mSearchPlaylistId);
    }
    
    protected boolean isSearchByTop50Artist() {
        return StringUtilsExtended.hasChars(mSearchTop50Artist);
    }

    private void goBack() {
        ((MainActivity)getParent()).goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and handed to the parent MainActivity.
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initState(true);
    }
    
    /**
     * Lookup order: extras under "video_results", then under "com_hotplst_one", and, only when not
     * resuming, the saved state. If no bundle is found the current contents stay, so the call from
     * onResume re-initialises only when extras are present.
     */
    private void initState(boolean resume) {
        // look for extras sent by previous activity before looking for most recent state
        Bundle b = ((TabHostActivity)getParent()).getExtras("video_results");
        if (b == null) b = ((TabHostActivity)getParent()).getExtras("com_hotplst_one");
        
        if ((b == null) && (!resume)) {
            b = ((TabHostActivity)getParent()).getMostRecentState("video_results");
        }
        if (b != null) init(b);
    }
    
    /**
     * Initializes this list "browser" from the properties stored in the extras bundle.
     * @param b Extra bundle
     */
    private void init(Bundle b) {
        Parcelable[] vids = null;
        if (b != null) {
            mTitle = b.getString(KEY_TITLE);
            mUrl = b.getString(KEY_URL);
            mSearchArtist = b.getString(KEY_SEARCH_ARTIST);
            mSearchTitle = b.getString(KEY_SEARCH_TITLE);
            mSearchPlaylistId = b.getString(KEY_COMMUNITY_PLAYLIST_ID);
            mSearchTop50Artist = b.getString(KEY_COMMUNITY_TOP50_ARTIST);
            vids = b.getParcelableArray(KEY_VIDEOS);
        }
        
        // mMessage is never read from the bundle, so once set it keeps the loading text.
        if (mMessage == null) mMessage = getString(R.string.loading_list);
        if (mTitle == null) mTitle = getString(R.string.search_results);

        ((ActivityGroup)getParent()).setTitle(mTitle);

        // The adapter is cleared first so old rows do not show while new ones load.
        getListView().setAdapter(null);
        if (vids != null) {
            // The elements are cast one by one into a typed YouTubeVideo array.
            mVideos = new YouTubeVideo[vids.length];
            for (int i = 0; i < vids.length; i++) {
                mVideos[i] = (YouTubeVideo)vids[i];
            }
            // Goes through handler like the other paths, so initResults runs on the handler's
            // thread.
            handler.sendEmptyMessage(MESSAGE_SHOW_RESULTS); 
        } else if (mSearchArtist == null && mSearchTitle == null && !isSearchByPlaylistId() && !isSearchByTop50Artist()) {
            // Reached only when no search criterion is set: a URL is fetched, and without one no
            // results are reported.
            if (mUrl != null) {
                // Indeterminate dialog; handler or mResListener dismisses it.
                mPD = ProgressDialog.show(this, null, mMessage, true);
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            YouTubeSearch search = new YouTubeSearch();
                            mVideos = search.getVideos(mUrl);
                            // A null list counts as no results; any exception thrown by the fetch
                            // becomes MESSAGE_SERVER_ERROR.
                            handler.sendEmptyMessage((mVideos == null) ? MESSAGE_NO_RESULTS : MESSAGE_SHOW_RESULTS);
                        } catch (Exception e) {
                            handler.sendEmptyMessage(MESSAGE_SERVER_ERROR);
                        }
                    }
                };
                t.start();
            } else {
                handler.sendEmptyMessage(MESSAGE_NO_RESULTS); 
            }
        } else {
            // At least one of artist, title, playlist id or top-50 artist is set.
            performSearch();
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_LIBRARY) {
            // mContextPosition holds the row id from the menu info, which is used as the index
            // into mVideos.
            YouTubeVideo vid = mVideos[mContextPosition];
            VideoLibraryDB.addVideo(this, vid);
        }
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (AppConfigSettings.supportsYouTube()) {
            mContextPosition = (int)((AdapterView.AdapterContextMenuInfo) menuInfo).id;
            menu.add(0, MENU_ADD_LIBRARY, 0, getString(R.string.add_library));
        } 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is consumed without any action.
        if (item.getItemId() == MENU_ADD_PLAYLIST_TO_LIBRARY) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The loop removes every item with this id, not only the first one.
        while (menu.findItem(MENU_ADD_PLAYLIST_TO_LIBRARY) != null) {
            menu.removeItem(MENU_ADD_PLAYLIST_TO_LIBRARY);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching means a search that finishes after destruction no longer reports to this
        // activity.
        if (mSearchThread != null) {
            // unregister for results
            mSearchThread.setOnSearchResultListener(null);
            mSearchThread = null;
        }
        
        if (mPD != null && mPD.isShowing()) mPD.dismiss();
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int pos, long id) {
        // always pause the MPD (even if the video itself is not playing)
        Intent pauseMPD = new Intent(this, PelvaZoMPD.class);
        // Sent on every click, whether or not anything is playing.
        pauseMPD.setAction("pelvazo.intent.action.PAUSE_IF_PLAYING");
        startService(pauseMPD);
        
        // pos indexes mVideos directly, so the adapter's rows must follow the array's order.
        YouTubeVideo v = mVideos[pos];    
        
        if (!AppConfigSettings.supportsYouTube()) {
            // display details/pricing information when we don't support launching playback            
            Bundle b = new Bundle();
            // Without YouTube support, the video is wrapped as a Song and opened in the song
            // details tab in store mode.
            b.putParcelable("song", new Song(v));
            b.putBoolean("store", true);
            ((MainActivity)getParent()).setCurrentTab("com_song_details", b, false);
        } else {        
            LaunchUtil.launchYoutube(this, v.video_id);
        }
    }

    private void initResults() {
        // The third argument is true in playlist or top-50 mode.
        VideoResultsAdapter adapter = new VideoResultsAdapter(this, mVideos, isSearchByPlaylistId() || isSearchByTop50Artist());
        setListAdapter(adapter);
        // On a null or empty array, shows the no-results text and hides the list's own empty view,
        // so only one message is visible.
        if (mVideos == null || mVideos.length <= 0) {
            mNoResultsTextView.setVisibility(View.VISIBLE);
            getListView().getEmptyView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @param outState bundle receiving the current search state
     */
    @Override
    public void onTabSaveInstanceState(Bundle outState) {
        // The keys match the ones init reads, so a restore through getMostRecentState shows the
        // saved videos without fetching again when mVideos was set.
        outState.putString(KEY_SEARCH_ARTIST, mSearchArtist);
        outState.putString(KEY_SEARCH_TITLE, mSearchTitle);
        outState.putString(KEY_TITLE, mTitle);
        outState.putParcelableArray(KEY_VIDEOS, mVideos);
        outState.putString(KEY_COMMUNITY_PLAYLIST_ID, mSearchPlaylistId);
        outState.putString(KEY_COMMUNITY_TOP50_ARTIST, mSearchTop50Artist);
    }

    @Override
    public Object onTabSaveObject() {
        // No state is kept beyond the bundle.
        return null;
    }

    
    /**
     * A thread runs only once, so each search gets a new one; a search still running is detached
     * and no longer reports here.
     */
    private synchronized void performSearch() {
        // The old thread is only detached, not stopped.
        if (mSearchThread != null) {
            mSearchThread.setOnSearchResultListener(null);
        }
        mSearchThread = new YouTubeSearchThread(this);
        mSearchThread.setOnSearchResultListener(mResListener);

        mSearchThread.setArtist(mSearchArtist);
        mSearchThread.setTitle(mSearchTitle);
        mSearchThread.setPlayListId(mSearchPlaylistId);
        mSearchThread.setTop50Artist(mSearchTop50Artist);
        mSearchThread.setMaxResults(MAX_RESULTS);
        // The outcome arrives later through mResListener.onResult.
        mSearchThread.startSearch();
    }
}
