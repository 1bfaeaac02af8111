package com.motorola.cmp.library;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.SongListAdapter;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.receiver.MediaScannerReceiver;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.views.ShuffleHeaderView;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

/**
 * Displays the songs of an album, an artist or a playlist (or all songs, the recently added or the
 * most played ones), marks the one playing and plays the list from the song tapped.
 */
public class SongsListActivity extends ContextListActivity implements TabChildActivity {

    /**
     * Bundle keys the library tabs put their values under before switching here.
     */
    private final static String KEY_LIST_STATE = "list_state";
    private final static String KEY_GO_BACK_EMPTY = "gobackempty";
    private final static String KEY_ALBUM_ID = "album_id";
    private final static String KEY_ARTIST_ID = "artist_id";
    private final static String KEY_PLAYLIST_ID = "playlist_id";
    private final static String KEY_ARTIST = "artist";
    private final static String KEY_ALBUM = "album";

    /** Playlist ids of the two lists that are not playlists of the media store. */
    private final static int PLAYLIST_RECENTLY_ADDED = -542546;
    private final static int PLAYLIST_MOST_PLAYED = -5786;

    private boolean mGoBackOnEmpty = false;
    private int mAlbum_id = 0;
    private int mArtist_id = 0;
    private int mPlaylist_id = 0;
    private String mArtist = null;
    private String mAlbum = null;
    /** The MPDStatus startedFrom code: 1 all songs, 2 album, 3 artist, 4 playlist. */
    private int mStartedFrom = 1;
    private SongListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.list_scrollable);
        if (!AndroidUtils.hasStorage(false)) { // Won't work if we have no storage
            if (AndroidUtils.isStorageBusy())
                ((TextView)findViewById(android.R.id.empty)).setText(R.string.music_storage_busy);
            else
                ((TextView)findViewById(android.R.id.empty)).setText(R.string.music_storage_gone);
        }
        else
            ((TextView)findViewById(android.R.id.empty)).setText(R.string.no_music_found);

        setListIdColumn(COLUMN_SONG_ID);

        Bundle b = ((TabHostActivity)getParent()).getExtras("lib_songs");
        if (b == null)
            b = ((TabHostActivity)getParent()).getMostRecentState("lib_songs");
        if (b != null) {
            mGoBackOnEmpty = b.getBoolean(KEY_GO_BACK_EMPTY, false);
            mAlbum_id = b.getInt(KEY_ALBUM_ID);
            mArtist_id = b.getInt(KEY_ARTIST_ID);
            mPlaylist_id = b.getInt(KEY_PLAYLIST_ID);
            mArtist = b.getString(KEY_ARTIST);
            mAlbum = b.getString(KEY_ALBUM);
        }

        if (mPlaylist_id != 0)
            mStartedFrom = 4;
        else if (mAlbum_id > 0)
            mStartedFrom = 2;
        else if (mArtist_id > 0)
            mStartedFrom = 3;
        // Only the rows of a media store playlist can be removed from it.
        if (mPlaylist_id > 0)
            setPlaylistId(mPlaylist_id);

        String title = null;
        if (mPlaylist_id == PLAYLIST_RECENTLY_ADDED)
            title = getString(R.string.recently_added_songs);
        else if (mPlaylist_id == PLAYLIST_MOST_PLAYED)
            title = getString(R.string.most_played_songs);
        else if (mPlaylist_id > 0)
            title = MediaStoreUtils.getPlaylistName(this, mPlaylist_id);
        else if (mAlbum_id > 0)
            title = mAlbum;
        else if (mArtist_id > 0)
            title = "<unknown>".equals(mArtist) ? getString(R.string.unknown_artist) : mArtist;
        ((ActivityGroup)getParent()).setTitle(title != null ? title : getString(R.string.all_songs));

        invalidateList(mGoBackOnEmpty);
        if (b != null) {
            Parcelable parcelable = b.getParcelable(KEY_LIST_STATE);
            if (parcelable != null)
                getListView().onRestoreInstanceState(parcelable);
        }

        // filtering works
        getListView().setTextFilterEnabled(true);
    }

    // go back to main view
    private void goBack() {
        ((MainActivity) getParent()).goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null && mAdapter.getCursor() != null)
            mAdapter.getCursor().close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // the next view will return here
        mGoBackOnEmpty = true;
        if (position < l.getHeaderViewsCount()) {
            // the shuffle row plays these songs in random order
            ((MainActivity) getParent()).startPlayingMusic(mArtist_id, mAlbum_id, mPlaylist_id, true,
                    mAdapter.getLastFilter(), 0, 0, mStartedFrom);
        } else {
            play(position - l.getHeaderViewsCount(), (int)id);
        }
    }

    /**
     * Plays the list from the song at that row of the cursor. Lists that are no media store query
     * of the player (recently added, most played) are handed over as their song ids.
     */
    private void play(int pos, int song_id) {
        MainActivity main = (MainActivity) getParent();
        if (mPlaylist_id < 0)
            main.startPlayingMusic(mAdapter.getCursor(), pos, mStartedFrom, mPlaylist_id);
        else
            main.startPlayingMusic(mArtist_id, mAlbum_id, mPlaylist_id, false, mAdapter.getLastFilter(), pos, song_id, mStartedFrom);
    }

    @Override
    protected void startPlayingAt(int song_id) {
        // A negative position makes the player look the song up by its id.
        int pos = -1;
        if (mPlaylist_id < 0) {
            Cursor c = mAdapter.getCursor();
            for (int i = 0; c != null && pos < 0 && c.moveToPosition(i); i++) {
                if (c.getInt(c.getColumnIndex("_id")) == song_id)
                    pos = i;
            }
        }
        play(pos, song_id);
    }

    @Override
    void invalidateList(boolean goBackEmptyIfTrue) {
        // The shuffle row is added once, before the first setListAdapter call; the recently added
        // and most played lists have none.
        if (getListAdapter() == null && mPlaylist_id >= 0) {
            ShuffleHeaderView view = new ShuffleHeaderView(this, 1, true);
            view.setShowIndicator(true);
            view.setShowAlbumArt(false);
            view.setText(R.string.shuffle_these_songs);
            getListView().addHeaderView(view);
        }

        SongListAdapter adapter = new SongListAdapter(this, mAlbum_id, mArtist_id, mPlaylist_id);
        adapter.setStartedFrom(mStartedFrom);
        adapter.setNowplayingInfo(PelvaZoMPD.peekStatus());
        if (adapter.getCount() <= 0 && goBackEmptyIfTrue) {
            goBackEmpty();
        } else {
            mAdapter = adapter;
            setListAdapter(adapter);
        }
    }

    @Override
    protected void goBackEmptyInt() {
        ((MainActivity)getParent()).goBack();
    }

    @Override
    public void onTabSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_ALBUM_ID, mAlbum_id);
        outState.putInt(KEY_ARTIST_ID, mArtist_id);
        outState.putInt(KEY_PLAYLIST_ID, mPlaylist_id);
        outState.putString(KEY_ARTIST, mArtist);
        outState.putString(KEY_ALBUM, mAlbum);
        outState.putParcelable(KEY_LIST_STATE, getListView().onSaveInstanceState());
        outState.putBoolean(KEY_GO_BACK_EMPTY, mGoBackOnEmpty);
    }

    @Override
    public Object onTabSaveObject() {
        return null;
    }

    private void setIndeterminateProgressBarVisibility(final boolean value) {
        runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)getParent()).setProgressBarIndeterminateVisibility(value);
            }
        });
    }

    /**
     * The player announces each song it starts; the now-playing mark moves with it.
     */
    private final BroadcastReceiver mSongChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.setNowplayingInfo(PelvaZoMPD.peekStatus());
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver() {
        @Override
        public void onStart() {
            setIndeterminateProgressBarVisibility(true);
            FlurryAgent.onEvent("songs activity opened");
        }

        @Override
        public void onFinished() {
            setIndeterminateProgressBarVisibility(false);
            invalidateList(false);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mMediaScannerReceiver.stopListening(this);
        unregisterReceiver(mSongChangedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMediaScannerReceiver.startListening(this);
        registerReceiver(mSongChangedReceiver, new IntentFilter("com.android.music.metachanged"));
        mSongChangedReceiver.onReceive(this, null);
        setIndeterminateProgressBarVisibility(MediaStoreUtils.isMediaScannerScanning(this));
    }
}
