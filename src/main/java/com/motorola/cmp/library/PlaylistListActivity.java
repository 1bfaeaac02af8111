/*
 * Lists the device's playlists below one or two fixed header rows and opens the chosen one in the
 * songs tab. onCreate sets the empty text from the storage state and marks rows as playlist ids,
 * so the inherited context menu offers delete and rename. It then adds the headers and builds the
 * adapter through invalidateList. The media-scanner receiver, active between onResume and onPause,
 * shows progress and reloads the playlists when a scan ends. Back key presses go to the parent's
 * goBack.
 */
package com.motorola.cmp.library;

import android.app.ActivityGroup;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.ScrollableSimpleCursorAdapter;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.MTPUtils;
import com.motorola.cmp.common.MediaCursorFetcher;
import com.motorola.cmp.receiver.MediaScannerReceiver;
import com.motorola.cmp.views.PlaylistHeaderView;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

public class PlaylistListActivity extends ContextListActivity implements TabChildActivity {
	
	/**
	 * Whether the second header row exists; it decides how click positions map to header rows.
	 */
	private boolean mMTPEnabled = false;

	/**
	 * A finished scan reloads the playlists and stays on this screen even if none remain.
	 */
	private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver() {
	    @Override
	    public void onFinished() {
		setIndeterminateProgressBarVisibility(false);
		/* refresh playlists */
		invalidateList(false);
	    }

	    @Override
	    public void onStart() {
		FlurryAgent.onEvent("view playlists");
		setIndeterminateProgressBarVisibility(true);
	    }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.list_scrollable);

	// The empty text tells apart busy storage, missing storage and simply having no playlists.
	if ( ! AndroidUtils.hasStorage(false) ) {
	    if (AndroidUtils.isStorageBusy()) {
		((TextView) findViewById(android.R.id.empty)).setText(R.string.sdcard_is_busy);
	    } else {
		((TextView) findViewById(android.R.id.empty)).setText(R.string.no_sdcard_found);
	    }
	} else {
	    ((TextView) findViewById(android.R.id.empty)).setText(R.string.playlists_empty);
	}
	setListIdColumn(COLUMN_PLAYLIST_ID);
	((ActivityGroup) getParent()).setTitle(getString(R.string.playlists));
	
	PlaylistHeaderView v1 = new PlaylistHeaderView(this);
	v1.setText(R.string.recently_added_songs);
	v1.setGradientBackground(true);
	// First header at position 0, marked selectable so its clicks reach onListItemClick.
	getListView().addHeaderView(v1, null, true);
	
	// Read once in onCreate; click mapping uses this stored value for the life of the screen.
	mMTPEnabled = MTPUtils.isEnabled(this);
	if (mMTPEnabled) {
	    PlaylistHeaderView v2 = new PlaylistHeaderView(this);
	    v2.setText(R.string.most_played_songs);
	    v2.setGradientBackground(true);
	    getListView().addHeaderView(v2, null, true);
	}
	
	Bundle b = ((TabHostActivity)getParent()).getExtras("lib_pls_main");
	if (b == null) {
	    ((TabHostActivity)getParent()).getMostRecentState("lib_pls_main");
	}
	
	
	// With goBackOnEmpty false, opening the screen with no playlists shows the headers instead of
	// leaving.
	invalidateList(false);
	
    }

    private void goBack() {
	MainActivity p = (MainActivity) getParent();
	p.goBack();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back is consumed here and always goes to the parent's goBack; other keys fall through to the
	// default handling.
	boolean retvalue = true;
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    goBack();
	    break;
	default:
	    retvalue = super.onKeyDown(keyCode, event);
	    break;
	}
	return retvalue;
    }

    protected void onListItemClick(ListView l, View v, int pos, long id) {
	super.onListItemClick(l, v, pos, id);
	Bundle b = new Bundle();
	// Positions count header rows: 0 is the first header, and 1 is the second when it exists.
	// Headers pass fixed negative playlist_id values; other rows pass their adapter id, so with
	// two headers the row at pos 2 opens its own id.
	if (pos == 0) {
	    b.putInt("playlist_id", -542546);
	    ((TabHostActivity) getParent()).setCurrentTab("lib_songs", b, false);
	} else if (mMTPEnabled && pos == 1) {
	    b.putInt("playlist_id", -5786);
	    ((TabHostActivity) getParent()).setCurrentTab("lib_songs", b, false);
	} else {
	    b.putInt("playlist_id", (int) id);
	    ((TabHostActivity) getParent()).setCurrentTab("lib_songs", b, false);
	}
    }

    
    /**
     * Runs from the handler post made by goBackEmpty.
     */
    @Override
    protected void goBackEmptyInt() {
	((MainActivity) getParent()).goBack();
    }

    private void setIndeterminateProgressBarVisibility(final boolean value) {
	runOnUiThread(new Runnable() {
	    public void run() {
		((MainActivity) getParent()).setProgressBarIndeterminateVisibility(value);
	    }
	});
    }

    @Override
    protected void onPause() {
	super.onPause();
	mMediaScannerReceiver.stopListening(this);
    }

    @Override
    protected void onResume() {
	super.onResume();
	mMediaScannerReceiver.startListening(this);
    }


    /**
     * No tab state is saved, and onTabSaveObject returns null.
     */
    public void onTabSaveInstanceState(Bundle instate) {
    }

    public Object onTabSaveObject() {
	return null;
    }

    @Override
    void invalidateList(boolean goBackOnEmpty) {
	// Queries all playlists and hands the cursor to the activity's managed-cursor lifecycle.
	final Cursor c = MediaCursorFetcher.getPlaylists(this, null);
	if (c != null) startManagingCursor(c);

	PlaylistListAdapter adapter = new PlaylistListAdapter(this, R.layout.list_item_single_line, 
		c, new String []{"name"}, new int [] {R.id.text1});

	// When goBackOnEmpty is true and there are no rows, it posts a go-back and keeps the old
	// adapter; otherwise the new adapter replaces it.
	if (adapter.getCount() <= 0 && goBackOnEmpty) {
	    goBackEmpty();
	} else {
	    setListAdapter(adapter);
	}
    }
    
    /**
     * Cursor adapter that binds each playlist's name column to text1.
     */
    private class PlaylistListAdapter extends ScrollableSimpleCursorAdapter {

	public PlaylistListAdapter(Context context, int layout, Cursor c,
		String[] from, int[] to) {
	    super(context, layout, c, from, to);
	}

	/* never reports empty, so the list is always shown */
	@Override
	public boolean isEmpty() {
	    return false;
	}

    }

}
