/*
 * Shows the albums list inside a tabbed parent activity, limited by an optional artist id and
 * name, with a "shuffle all songs" header row above the albums. On create it restores its fields
 * and scroll position from the parent's extras or saved state for the "lib_albums" tab, rebuilds
 * the adapter, and sets the parent's title from the artist name. Clicking an album hands the
 * album, artist and ids to the "lib_songs" tab, and context item 2 starts playback through the
 * parent. Between onResume and onPause it listens for media scanner and storage broadcasts, which
 * toggle the parent's progress indicator and rebuild the list. The parent is cast to both
 * TabHostActivity and MainActivity, so it must be both.
 */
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.AlbumsListAdapter;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.receiver.MediaScannerReceiver;
import com.motorola.cmp.views.ShuffleHeaderView;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

/**
 * Displays the albums with the options to displays the tracks in an album, start playing all the tracks in the album or start 
 * playing all the albums tracks in random order.
 * 
 */
public class AlbumsListActivity extends ContextListActivity implements TabChildActivity {
       
    /**
     * These keys are written by onTabSaveInstanceState and read by resumeState;
     * ArtistsListActivity also uses the artist keys to build the bundle that opens this tab.
     */
    public final static String KEY_LIST_STATE = "list_state";
    public final static String KEY_ARTIST_ID = "artist_id";
    public final static String KEY_ARTIST = "artist";    
    private final static String KEY_GO_BACK_EMPTY = "gobackempty";
    
    /**
     * When true, a rebuild that finds no albums navigates back instead of showing the empty text;
     * a click sets it so a later empty rebuild returns to the previous view.
     */
    private boolean mGoBackOnEmpty = false;
    /**
     * Passed to AlbumsListAdapter and to playback; it stays 0 unless a restored bundle supplies
     * another value.
     */
    private int mArtist_id = 0;
    private String mArtist = null;
    
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.list_scrollable);
        // Picks one of three empty-list messages: storage busy, storage gone, or storage present
        // but no music.
        if (!AndroidUtils.hasStorage(false)) { // Won't work if we have no storage
            if (AndroidUtils.isStorageBusy())
                ((TextView)findViewById(android.R.id.empty)).setText(R.string.music_storage_busy);
            else
                ((TextView)findViewById(android.R.id.empty)).setText(R.string.music_storage_gone);
        }
        else
            ((TextView)findViewById(android.R.id.empty)).setText(R.string.no_music_found);
        
        this.setListIdColumn(2);
        
        {
            // Extras for the tab win over saved state, so a bundle sent by the artists list
            // replaces what was stored; with neither, the list is built unfiltered and never goes
            // back on empty.
            Bundle b = ((TabHostActivity)getParent()).getExtras("lib_albums");
            if (b == null)
                b = ((TabHostActivity)getParent()).getMostRecentState("lib_albums");
            if (b != null)
                resumeState(b);
            else
                invalidateList(mGoBackOnEmpty);
        }            
                
        // The raw "<unknown>" artist name is replaced by the localized unknown-artist string
        // before it is shown as the title.
        if (mArtist != null) {
        	if ("<unknown>".equals(mArtist))
        		((ActivityGroup)getParent()).setTitle(this.getString(R.string.unknown_artist));
        	else        		
        		((ActivityGroup)getParent()).setTitle(mArtist);
        }
        else
            ((ActivityGroup)getParent()).setTitle(R.string.albums);
        
        // filtering works
        getListView().setTextFilterEnabled(true);
    }
    
    // go back to main view
    private void goBack() {
        ((MainActivity) getParent()).goBack();
    }
    
    /**
     * Back is always consumed and routed to the parent's goBack; every other key keeps its default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean handled = true;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        
        return handled;        
    }
    
    /**
     * Only the cursor of the adapter present at destroy time is closed here.
     */
    @Override
    protected void onDestroy() { 
        super.onDestroy();
        
        if (getListAdapter() != null && ((CursorAdapter)getListAdapter()).getCursor() != null)
            ((CursorAdapter)getListAdapter()).getCursor().close();
    }
    
    /**
     * Fields are restored before invalidateList so the new adapter uses the restored artist id,
     * and the scroll state is applied afterwards because it needs rows to land on.
     */
    private void resumeState(Bundle state) {
        if (state != null) {
            mGoBackOnEmpty = state.getBoolean(KEY_GO_BACK_EMPTY, false);
            // getInt and getString yield 0 and null when the key is absent.
            mArtist_id = state.getInt(KEY_ARTIST_ID);
            mArtist = state.getString(KEY_ARTIST);
            invalidateList(mGoBackOnEmpty);
            Parcelable parcelable = state.getParcelable(KEY_LIST_STATE);
            if (parcelable != null)
                getListView().onRestoreInstanceState(parcelable);
        }
    }    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // the next view will return here
        mGoBackOnEmpty = true;   
        // Position counts the header row, so the cursor is moved to position minus the header
        // count: with the one shuffle header, a click on position 3 reads cursor row 2. A click on
        // the header gives -1, the move fails and the row fields are skipped.
        Cursor c = (Cursor)getListAdapter().getItem(position);
        Bundle b = new Bundle();
        b.putInt("playlist_id", 0);
        b.putInt(KEY_ARTIST_ID, mArtist_id);
        // This is the activity's artist; it is replaced by the row's own artist when the row can
        // be read.
        b.putString(KEY_ARTIST, mArtist);            
        if (c != null && c.moveToPosition(position - getListView().getHeaderViewsCount())) {
            b.putString("album", c.getString(c.getColumnIndex("album")));
            b.putString(KEY_ARTIST, c.getString(c.getColumnIndex("artist")));
        }
        // The adapter's long row id is narrowed to int to serve as the album id.
        b.putInt("album_id", (int)id);
        ((TabHostActivity)getParent()).setCurrentTab("lib_songs", b, false);
    }
    
    /**
     * The header is added only while no adapter is set, so later rebuilds do not stack a second
     * header; a fresh adapter is built on every call.
     */
    @Override
    void invalidateList(boolean goBackEmptyIfTrue) {
        if (getListAdapter() == null) {
            ShuffleHeaderView view = new ShuffleHeaderView(this, 1, true); 
            view.setShowIndicator(false);
            view.setShowAlbumArt(false);
            view.setText(R.string.all_songs);
            getListView().addHeaderView(view);
        }
        

        AlbumsListAdapter adapter = new AlbumsListAdapter(this, mArtist_id);
        // When going back on empty, the previous adapter stays set.
        if (adapter.getCount() <= 0 && goBackEmptyIfTrue)
            goBackEmpty();
        else
            setListAdapter(adapter);
    }
    
    @Override
    protected void goBackEmptyInt() {
        ((MainActivity)getParent()).goBack();
    }
       
    /**
     * Writes the same four keys that resumeState reads back.
     */
    @Override
    public void onTabSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_ARTIST_ID, mArtist_id);
        outState.putString(KEY_ARTIST, mArtist);
        outState.putParcelable(KEY_LIST_STATE, getListView().onSaveInstanceState());
        outState.putBoolean(KEY_GO_BACK_EMPTY, mGoBackOnEmpty);        
    }

    @Override
    public Object onTabSaveObject() {
        return null;
    }
    
    /**
     * The change is posted through runOnUiThread, so the receivers' callbacks can call it whatever
     * thread they run on.
     */
    private void setIndeterminateProgressBarVisibility(final boolean value)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((MainActivity)getParent()).setProgressBarIndeterminateVisibility(value);
            }
        });
    }

    /**
     * Any mount, unmount or removal event rebuilds the list without going back on empty.
     */
    private final BroadcastReceiver mSdCardEventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            invalidateList(false);
        }
    };

    /**
     * A scan start shows the indicator; a scan finish hides it and rebuilds the list.
     */
    private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver()
    {
        @Override
        public void onStart()
        {
            setIndeterminateProgressBarVisibility(true);
            FlurryAgent.onEvent("albums activity opened");
        }
        
        @Override
        public void onFinished()
        {
            setIndeterminateProgressBarVisibility(false);
            invalidateList(false);
        };
    };
    
    /**
     * Both listeners are stopped here to balance their registration in onResume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        mMediaScannerReceiver.stopListening(this);
        unregisterReceiver(mSdCardEventReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        mMediaScannerReceiver.startListening(this);
        
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // The media intents carry file URIs, so without this data scheme the filter would match
        // none of them.
        intentFilter.addDataScheme("file");
    
        registerReceiver(mSdCardEventReceiver, intentFilter);
        
        // mark the progress as indeterminate while the media scanner is still scanning
        boolean isMediaScannerScanning = MediaStoreUtils.isMediaScannerScanning(this);
        // Sets the indicator for a scan that was already running before the listener started.
        setIndeterminateProgressBarVisibility(isMediaScannerScanning);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // check which option was selected
        switch(item.getItemId()) {
            case 2: {
                // The context menu id is the row id of the pressed album, narrowed to int.
                int album_id = (int)(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
                ((MainActivity) getParent()).startPlayingMusic(mArtist_id, album_id, 0, false, null, 0, 0, 2);
                
                break;
            }            
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        
        return handled;
    }    
}
