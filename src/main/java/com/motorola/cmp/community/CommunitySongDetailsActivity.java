/*
 * Community-tab version of the song details screen, hosted in MainActivity. It reads its extras
 * and its last saved state under the "com_song_details" key and saves cache_art, store and song
 * into the tab bundle. Music-map and video searches are sent to other tabs with the current song's
 * artist and title.
 */
package com.motorola.cmp.community;

import android.os.Bundle;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.common.activity.SongDetailsActivity;
import com.motorola.cmp.video.GeneralVideoResultsActivity;
import com.pelvazo.common.tabs.TabChildActivity;

public class CommunitySongDetailsActivity extends SongDetailsActivity implements
TabChildActivity{

    @Override
    protected Bundle getExtras() {
        return((MainActivity)getParent()).getExtras("com_song_details");
    }

    @Override
    protected Bundle getPreviousState(Bundle b) {
        // Ignores the passed bundle and asks the parent for the state stored under the same key
        // used for the extras.
        return ((MainActivity)getParent()).getMostRecentState("com_song_details");
    }

    @Override
    public void onTabSaveInstanceState(Bundle b) {
        b.putBoolean("cache_art", mCacheArt);
        b.putBoolean("store", mShowStore);
        b.putParcelable("song", mSong);
    }

    @Override
    public Object onTabSaveObject() {
        // No object is kept across tab switches; only the bundle fields survive.
        return null;
    }


    @Override
    protected void launchMusicMap(){
        // The map tab receives plain "artist" and "title" keys, while findVideos uses
        // GeneralVideoResultsActivity's key constants.
        Bundle extras = new Bundle();
        extras.putString("artist", mSong.artist);
        extras.putString("title", mSong.title);
        ( (MainActivity)getParent()).setCurrentTab("com_maps", extras, false);

    }

    @Override
    public void findVideos() {
        Bundle extras = new Bundle();
        
        extras.putString(GeneralVideoResultsActivity.KEY_SEARCH_ARTIST, mSong.artist);
        extras.putString(GeneralVideoResultsActivity.KEY_SEARCH_TITLE, mSong.title);
        ((MainActivity) getParent()).setCurrentTab("video_results", extras, false);
    }


}
