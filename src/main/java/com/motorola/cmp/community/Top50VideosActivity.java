/*
 * Shows a list of YouTube videos inside a tab of MainActivity, found by hot playlist id, by
 * artist, or as a country's top 50 list. onCreate reads a state bundle from the parent tab host,
 * picks one search mode and starts YoutubeVideoSearchTask, which calls YouTubeSearch off the UI
 * thread. The task's onResults stores the videos in mVideos and builds the list, or shows an error
 * dialog and goes back. List clicks and the context menu read the same mVideos array by position.
 * onPause cancels a running search and onResume starts it again with the same mYoutubeInfo.
 */
package com.motorola.cmp.community;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.Top50ResultsAdapter;
import com.motorola.cmp.adapters.VideoResultsAdapter;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.LaunchUtil;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.db.VideoLibraryDB;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.concurrent.UserTask;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;
import com.pelvazo.common.twapi.YouTubeSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity to list the Top 50 Videos for a given search.
 */
public class Top50VideosActivity extends ListActivity implements TabChildActivity {

    /**
     * Keys read from the state bundle in onCreate; KEY_TOP_REFRESH is only written, in
     * onTabSaveInstanceState.
     */
    public static final String KEY_TOP_50_TYPE = "type";
    public static final String KEY_TOP_50_ARTIST = "artist";
    public static final String KEY_TOP_REFRESH = "refresh_list";
    public static final String KEY_TOP_HOT_PLAYLIST_ID = "hottie";
    public static final String KEY_TOP_HOT_PLAYLIST_NAME = "hotname";
    private static final int MENU_ADD_LIBRARY = Menu.FIRST;
    /**
     * Marker the background task sets on communication or IO failure; -1 means no search info was
     * given, and the default 0 means the search ran.
     */
    private final int MESSAGE_SERVER_ERROR = -2;
    /**
     * Set from the row id when the context menu is built, then used to index mVideos when an item
     * of that menu is chosen.
     */
    private int mContextPosition = -1;
    /**
     * Default list type when the state has none; it only reaches the search in country mode.
     */
    private int mType = 1;
    private String mCountry;
    private String mArtist;
    private String mHotPlaylistId;
    /**
     * mYoutubeInfo is kept so onResume can rerun the same request; mVideos stays null until a
     * search returns a list.
     */
    private YoutubeVideoSearchTask mYoutubeVideoSearchTask;
    private YoutubeInfo mYoutubeInfo;
    private boolean mRestartSearch;
    private YouTubeVideo[] mVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MemoryLeaksManager.getInstance().monitorObject( this );

                    setContentView(R.layout.list_scrollable_loading);
                    registerForContextMenu(getListView());
                    getListView().setOnCreateContextMenuListener(this);
                    ((MainActivity)getParent()).setTitle(getString(R.string.top50));

        TabHostActivity parent = (TabHostActivity) getParent();
        // Parent extras come first, then the most recently saved state; if both are null the
        // defaults remain, which leads to a country search with a null country code and type 1.
        Bundle state = parent.getExtras("pls_top50");

        if (state == null) {
            state = ((TabHostActivity) parent).getMostRecentState("pls_top50");
        }

        if (state != null) {
            mType = state.getInt(KEY_TOP_50_TYPE, 1);
            mCountry = state.getString(Top50Country3.KEY_COUNTRY_CODE);
            mArtist = state.getString(KEY_TOP_50_ARTIST);
            mHotPlaylistId = state.getString(KEY_TOP_HOT_PLAYLIST_ID);
            String playlistName = state.getString(KEY_TOP_HOT_PLAYLIST_NAME);

            // A non-empty playlist name replaces the Top 50 title set above.
            if(StringUtilsExtended.hasChars(playlistName)){
                ((MainActivity)getParent()).setTitle(playlistName);
            }
        }

                    // Clears any old adapter so a stale list is not shown while the search runs.
                    getListView().setAdapter(null);

                    YoutubeInfo info = new YoutubeInfo();
                    mYoutubeInfo = info;
                    // The application context is what the country search receives for caching and
                    // loading the top 50 data.
                    info.ctx = getApplicationContext();                    
                                
                    // The id takes precedence over the artist, and the artist over the country; a
                    // state with both a playlist id and an artist searches by the id.
                    if(StringUtilsExtended.hasChars(mHotPlaylistId)) {
                        info.youtubeType = YOUTUBE_TYPE.SEARCH_BY_ID;
                        info.searchString = mHotPlaylistId;
                    }
                    else if(StringUtilsExtended.hasChars(mArtist)) {
                        info.youtubeType = YOUTUBE_TYPE.SEARCH_BY_ARTIST;
                        info.searchString = mArtist;
                    }
                    else {
                        info.youtubeType = YOUTUBE_TYPE.SEARCH_BY_COUNTRY;
                        info.searchString = mCountry;
                        info.type = mType;
                    }
                    
                    mYoutubeVideoSearchTask = new YoutubeVideoSearchTask();
                    mYoutubeVideoSearchTask.execute(info);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // A search still loading when paused is cancelled here and started again in onResume.
        if (mYoutubeVideoSearchTask != null) {
            // A rerun is flagged only for a task still pending or running; if the results already
            // arrived, the status is FINISHED and onResume does nothing.
            mRestartSearch = mYoutubeVideoSearchTask.getStatus() != UserTask.Status.FINISHED
                    && !mYoutubeVideoSearchTask.isCancelled();
            mYoutubeVideoSearchTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRestartSearch) {
            // Cleared first so a later resume does not start yet another search.
            mRestartSearch = false;
            mYoutubeVideoSearchTask = new YoutubeVideoSearchTask();
            mYoutubeVideoSearchTask.execute(mYoutubeInfo);
        }
    }

    private boolean isSearchByHotPlaylist() {
        return StringUtilsExtended.hasChars(mHotPlaylistId);
    }
    /**
     * Cancelling first makes onResults ignore a result that arrives after leaving this screen.
     */
    private void goBack() {
        if (mYoutubeVideoSearchTask != null) {
            mYoutubeVideoSearchTask.cancel(true);
        }
            

            ((MainActivity)getParent()).goBack();
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed here so MainActivity handles navigation instead of the default
            // finish.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = (int) item.getItemId();
        if (id == MENU_ADD_LIBRARY) {
            // The index is the one stored when the menu was built, not the current selection.
            YouTubeVideo result = mVideos[mContextPosition];
            VideoLibraryDB.addVideo(this, result);
        }

        // Returns true for every item, so the selection is never passed on.
        return true;

    }

    /**
     * Create the context menu for the list
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is offered only with YouTube support, so the add-to-library item can only come
        // up in that case.
        if (AppConfigSettings.supportsYouTube()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mContextPosition = (int) info.id;
            menu.add(Menu.NONE, MENU_ADD_LIBRARY, Menu.NONE, getString(R.string.add_library));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        //Send Paused to Music Player.
        Intent intent = new Intent(this, PelvaZoMPD.class);
        // Asks the player service to pause before the video opens, so music does not play over it.
        intent.setAction("pelvazo.intent.action.PAUSE_IF_PLAYING");
        startService(intent);

        // Rows line up with mVideos because the adapter is built from that same array.
        YouTubeVideo youTubeVideo = mVideos[position];
        // Without YouTube support the video is wrapped as a Song and opened in the song details
        // tab with the store flag set.
        if (!AppConfigSettings.supportsYouTube()) {
            Bundle extras = new Bundle();
            extras.putParcelable("song", new Song(youTubeVideo));
            extras.putBoolean("store", true);
            ((MainActivity) getParent()).setCurrentTab("com_song_details", extras, false);
        } else {
            LaunchUtil.launchYoutube(this, youTubeVideo.video_id);
        }

    }

                                                  
    private void initResults() {
                   // The third argument is false for hot playlist searches and true for artist and
                   // country lists.
                   VideoResultsAdapter adapter = new Top50ResultsAdapter(this, mVideos, !isSearchByHotPlaylist());
        
                       setListAdapter(adapter);
                   
                    
                       getListView().requestFocus();
                   }
        
        
            
        
		
        /**
         * Runs a search from a YoutubeInfo in doInBackground and hands a YoutubeResult to
         * onResults on the UI thread.
         */
        private class YoutubeVideoSearchTask extends UserTask<YoutubeInfo, Void, YoutubeResult> {

            @Override
            protected YoutubeResult doInBackground(YoutubeInfo... params) {
                    
               YoutubeResult resultList = new YoutubeResult();
               YoutubeInfo info = params[0];
               // No info yields resultValue -1, which onResults turns into going back.
               if(info == null){
            	   
            	   resultList.resultValue = -1;
            	   return resultList;
               }
               try {	
                	
                    YouTubeSearch ytSearch = new YouTubeSearch();
                    // Each mode wraps the array returned by YouTubeSearch in an ArrayList; country
                    // mode first caches the top 50 data, then reads videos with the same context,
                    // type and code.
                    switch(info.youtubeType)
                    {
                    case SEARCH_BY_ID:
                    	 	resultList.youtubeList = new ArrayList<YouTubeVideo>(Arrays.asList(ytSearch.getPlayListVideos(info.searchString)));
                            break;
                    case SEARCH_BY_ARTIST:
                            resultList.youtubeList = new ArrayList<YouTubeVideo>(Arrays.asList(ytSearch.getTop50ArtistVideos(info.searchString)));
                            break;
                    case SEARCH_BY_COUNTRY:
                            YouTubeSearch.cacheTop50XML(info.ctx,info.type,info.searchString);
                            resultList.youtubeList = new ArrayList<YouTubeVideo>(Arrays.asList(ytSearch.getTop50Videos(info.ctx, info.type,info.searchString)));
                            break;                            
                    }
                   
                } catch (CommunicationException e) {
                    // A cancelled task returns null, which is safe because onResults checks
                    // isCancelled before reading the result; otherwise the error marker is set and
                    // the list stays null.
                    if ( isCancelled( ) ) {
                        return null;
                    } else {
                    	resultList.resultValue = MESSAGE_SERVER_ERROR;
                    }
                    
                } catch (IOException e) {
                    if ( isCancelled( ) ) {
                        return null;
                    } else {
                    	resultList.resultValue = MESSAGE_SERVER_ERROR;
                    }
                }
                
                return resultList;
            }

            @Override
             protected void onResults(YoutubeResult result){
             super.onResults(result);
             
             // Results of a cancelled task are dropped entirely, so nothing is shown after goBack
             // or onPause.
             if ( !isCancelled( ) ) {
             
                  // A server error shows the network dialog, and its OK action goes back.
                  if (result.resultValue == MESSAGE_SERVER_ERROR) {
                    NetworkErrorDialog errDialog = new NetworkErrorDialog( Top50VideosActivity.this );
                    MessageDialog.showOk( errDialog, null, new Runnable( ) {
                        public void run() {
                            goBack();
                        }
                    } );
                	
                } else if(result.resultValue == -1){
               	 goBack();
                }                
             	else if (result.youtubeList != null ) {
                    
                	// A non-null but empty list becomes an empty array and shows an empty list
                	// rather than the no-results dialog.
                	mVideos= result.youtubeList.toArray(new YouTubeVideo[0]);
                	initResults();
                    
                } else {
                    // Reached when the search ran but left the list null; OK goes back.
                    ErrorDialog noResultsDialog = new ErrorDialog( Top50VideosActivity.this );
                    MessageDialog.showOk( noResultsDialog, getString(R.string.no_results), new Runnable( ) {
                        public void run() {
                            goBack();
                        }
                    } );
                }
             
              }
                
                
           
            
    
             }

			
        }
		
        /**
         * Search modes chosen in onCreate and switched on in doInBackground.
         */
        private enum YOUTUBE_TYPE{
        	SEARCH_BY_ID,
        	SEARCH_BY_ARTIST,
        	SEARCH_BY_COUNTRY
        	
        };
        
        /**
         * resultValue keeps its default 0 when the search ran; youtubeList is null after an error.
         */
        private class YoutubeResult{
        	ArrayList<YouTubeVideo> youtubeList;
        	int resultValue;
        	
        }
        
        /**
         * type is set only for country searches; ctx is the application context.
         */
        private class YoutubeInfo {
        	public YOUTUBE_TYPE youtubeType;
        	public String searchString;
        	public int type;
        	public Context ctx;        	
        	
        }

        @Override
        public void onTabSaveInstanceState( Bundle b ) {
            // Only the list type is saved, with refresh set to false; country, artist and playlist
            // id are not stored here.
            b.putInt( KEY_TOP_50_TYPE, mType );
            b.putBoolean( KEY_TOP_REFRESH, false );
            
        }

        @Override
        public Object onTabSaveObject( ) {
            // No object is kept across recreation of the tab.
            return null;
        }

}
