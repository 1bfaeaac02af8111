/*
 * Shows the videos stored in the local library database as a list inside a parent activity group.
 * Tapping a video plays it, and a long-press menu offers play or delete. onStart rebuilds the list
 * through setupList, and onStop closes the database the adapter holds, so a database stays open
 * only while the activity is started. getVideos turns the adapter's cursor into an array once and
 * keeps it until setListAdapter replaces the adapter, which clears that cache. Back presses and
 * playback are handed to the parent MainActivity.
 */
package com.motorola.cmp.video;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.VideoLibraryListAdapter;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.db.VideoLibraryDB;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.model.Video;

public class VideoLibraryActivity extends ListActivity {

    private static final int MENU_DELETE_FROM_LIBRARY = 0;
    private static final int MENU_START_PLAYING = 1;
    /**
     * Set when the long-press menu opens and read when one of its items is chosen, so it
     * identifies the row that was long-pressed.
     */
    private AdapterView.AdapterContextMenuInfo mContextInfo;
    private Video[] mVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        ((ActivityGroup) getParent()).setTitle(getString(R.string.music_videos));
        registerForContextMenu(getListView());
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.vid_lib_empty);
    }

    private void goBack() {
        ((MainActivity) getParent()).goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (true) after the parent navigates; other keys get the default result.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupList();
    }

    @Override
    protected void onStop() {
        closeAdapterDb();
        super.onStop();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_START_PLAYING) {
            startPlayback(mContextInfo.position);
        } else if (item.getItemId() == MENU_DELETE_FROM_LIBRARY) {
            // Delete removes the thumbnail cache entry only when the URL has characters, then
            // removes the database row. It then rebuilds the list, which also drops the cached
            // array so positions match the new cursor.
            Video v = getVideos()[mContextInfo.position];
            if (StringUtilsExtended.hasChars(v.thumb_url)) {
                RemoteImageView.deleteImageCache(v.thumb_url);
            }
            VideoLibraryDB.deleteVideo(this, v.mylibrary_id);
            setupList();
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mContextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.add(0, MENU_START_PLAYING, 1, getString(R.string.play));
        menu.add(0, MENU_DELETE_FROM_LIBRARY, 2, getString(R.string.delete));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FlurryAgent.onEvent("library video played");
        startPlayback(position);
    }

    protected void startPlayback(int position) {
        ((MainActivity) getParent()).startPlayingVideo(getVideos(), position);
    }

    /**
     * Builds the array from the current adapter's cursor on first use and reuses it afterwards;
     * the array matches only the adapter it was built from.
     */
    protected Video[] getVideos() {
        if (mVideos == null) {
            VideoLibraryListAdapter adapter = (VideoLibraryListAdapter) getListAdapter();
            mVideos = VideoLibraryDB.getVideoArrayFrom(this, adapter.getCursor());
        }
        return mVideos;
    }

    void setupList() {
        // Closes the database held by the previous adapter before opening a new one, so reopening
        // in onStart or after a delete does not leave the old one open.
        closeAdapterDb();
        SQLiteDatabase db = VideoLibraryDB.getDB(this, true);
        Cursor videoCursor = VideoLibraryDB.getAllVideos(this, db);

        // With no rows, the cursor and database are closed here because no adapter takes them. A
        // null adapter lets the empty view show the empty-library text.
        if (videoCursor != null && videoCursor.getCount() > 0) {
            VideoLibraryListAdapter adapter = new VideoLibraryListAdapter(this, videoCursor, db);
            setListAdapter(adapter);
        } else {
            if (videoCursor != null) {
                videoCursor.close();
            }
            if (db != null) {
                db.close();
            }
            setListAdapter(null);
        }
    }

    private void closeAdapterDb() {
        VideoLibraryListAdapter adapter = (VideoLibraryListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.closeDb();
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // Any adapter change, including null, invalidates the cached array so the next getVideos
        // reads the new cursor.
        mVideos = null;
    }
}
