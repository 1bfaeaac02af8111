/*
 * Base list screen that builds a long-press context menu for artist, album, song or playlist rows
 * and carries out the chosen action against the media store. Subclasses call setListIdColumn, and
 * setPlaylistId when showing a playlist's members; those two fields decide which entries appear
 * and how an action reads the row id. onCreateContextMenu stores the pressed row id in mSelectedId
 * and adds entries. onContextItemSelected reads the id again and acts on it, often from a dialog
 * callback that runs later. After changing data, actions call the subclass's invalidateList, which
 * may use goBackEmpty to leave a list that became empty.
 */
package com.motorola.cmp.library;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.MediaCursorFetcher;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.SQLUtils;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.PlaylistCreationDialog;
import com.motorola.cmp.common.dialog.QuestionDialog;

public abstract class ContextListActivity extends ListActivity {
    
    /**
     * Values for mCol saying what kind of id each row's adapter id holds; they choose the menu
     * contents and how mSelectedId is used.
     */
    public static final int COLUMN_ARTIST_ID = 1;
    public static final int COLUMN_ALBUM_ID = 2;
    public static final int COLUMN_SONG_ID = 3;
    public static final int COLUMN_PLAYLIST_ID = 4;
    
    /**
     * Menu item ids. The order argument given to menu.add is a separate value from these ids.
     */
    protected static final int MENU_START_PLAYING = 2;
    private static final int MENU_ADD_PLAYLIST = 1;
    private static final int MENU_DELETE_PLAYLIST = 3;
    private static final int MENU_DELETE_SONG_FROM_PLAYLIST = 4;
    private static final int MENU_DELETE_FROM_LIBRARY = 6;
    private static final int MENU_SET_AS_RINGTONE = 7;
    private static final int MENU_RENAME_PLAYLIST = 8;
    
    /**
     * Kind of id the rows hold, set through setListIdColumn. It stays 0 until set, which matches
     * none of the COLUMN_ constants, so only the add-to-playlist entry is offered and it resolves
     * no songs.
     */
    private int mCol;
    /**
     * Playlist whose members are shown. Values above 0 switch the menu from add-to-playlist to
     * remove-from-playlist, and removals act on this playlist.
     */
    private int mPlaylist_id = 0;
    /**
     * Adapter id of the long-pressed row, written when the menu is built and again when an entry
     * is chosen. Dialog callbacks read the field when they run, not when the dialog opened.
     */
    private int mSelectedId;
    
    /**
     * Handler bound to the looper of the thread that constructs the activity; goBackEmpty posts to
     * it.
     */
    private final Handler mHandler = new Handler();
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	// onPostCreate runs after the subclass's onCreate has set the content view, so getListView
	// returns the list from that layout.
	registerForContextMenu(getListView());
    }
    
    public void setListIdColumn(int col) {
	mCol = col;
    }
    
    public void setPlaylistId(int pl) {
	mPlaylist_id = pl;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	mSelectedId = (int) info.id;
	
	if (item.getItemId() == MENU_ADD_PLAYLIST) {
	    PlaylistCreationDialog dialog = new PlaylistCreationDialog(this, new PlaylistCreationDialog.onPlaylistSelectedListener() {

		public void onNameSelected(int playlist_id, String playlist_name) {
		    // A playlist_id of -1 from the dialog means a new name was entered, so the playlist is
		    // created first and its new id is used; any other value is an existing playlist.
		    int pl_id = (-1 == playlist_id) ? MediaStoreUtils.createPlaylist(
			    ContextListActivity.this, playlist_name) : playlist_id;
		    addSelectedToPlaylist(pl_id);
		}
	    });
	    dialog.showPlaylistSelectionDialog();

	} else if (item.getItemId() == MENU_RENAME_PLAYLIST) {
	    PlaylistCreationDialog dialog = new PlaylistCreationDialog(this, new PlaylistCreationDialog.onPlaylistSelectedListener() {

		public void onNameSelected(int playlist_id, String playlist_name) {
		    MediaStoreUtils.renamePlaylist(ContextListActivity.this, playlist_name,
			    playlist_id);
		    invalidateList(false);
		}
	    });
	    // The selected row's id is the playlist to rename; this entry is only added on playlist
	    // lists.
	    dialog.showNewPlaylistNameDialog(mSelectedId);
	    
	    
	} else if (item.getItemId() == MENU_START_PLAYING) {
	    
	    // Song rows go to startPlayingAt, which does nothing unless a subclass overrides it.
	    if (mCol == ContextListActivity.COLUMN_SONG_ID) {
		startPlayingAt(mSelectedId);
	    } else {

		// Only the id matching mCol is set and the others stay 0; from is 2 for albums, 3 for
		// artists and 1 otherwise. Example: an album row with id 42 calls startPlayingMusic(0, 42,
		// 0, false, null, 0, 0, 2).
		int ar = 0;
		int al = 0;
		int pl = 0;
		int from = 1;
		if (mCol == ContextListActivity.COLUMN_ALBUM_ID) {
		    al = mSelectedId;
		    from = 2;
		} else if (mCol == ContextListActivity.COLUMN_ARTIST_ID) {
		    ar = mSelectedId;
		    from = 3;
		} 
		
		// The parent must be a MainActivity, or this cast throws.
		MainActivity main = (MainActivity) getParent();
		main.startPlayingMusic(ar, al, pl, false, null, 0, 0, from);
	    }
	    
	} else if (item.getItemId() == MENU_DELETE_PLAYLIST) {
	    
	    // The playlist is removed only after the user confirms; declining does nothing.
	    MessageDialog.showYesNo(new QuestionDialog(this), getResources().getString(
		    R.string.delete_playlist_confirmation), new Runnable() {

		public void run() {
		    /* remove the id from the playlists table */
		    MediaStoreUtils.removePlaylist(ContextListActivity.this,
			    mSelectedId);
		    invalidateList(false);
		}
	    }, null);
	    
	} else if (item.getItemId() == MENU_DELETE_SONG_FROM_PLAYLIST) {
	    // The position is used instead of the id because removal is keyed by the member's play
	    // order.
	    int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
	    pos--; // skip the first list row
	    if (pos < 0) {
		Log.e(getString(R.string.app_name), "no selected item from list!");
		return true;
	    }
	    ListAdapter adapter = getListAdapter();
	    // After the decrement the position indexes the adapter, so a long press on list row 3
	    // reads adapter item 2.
	    Cursor cursor = (Cursor) adapter.getItem(pos);
	    int ordercol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
	    if (ordercol >= 0) {
		int order = cursor.getInt(ordercol);
		// One member is removed from mPlaylist_id by its play order. invalidateList(true) lets the
		// subclass leave the screen if the playlist is now empty.
		MediaStoreUtils.removeItemsFromPlaylist(this, new int[] {order}, mPlaylist_id);
		String message = getResources().getQuantityString(R.plurals.N_tracks_deleted_from_playlist, 1);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		invalidateList(true);
	    } else {
		Log.e(getString(R.string.app_name), "can not get playlist order column idx!");
		return true;
	    }
	} else if (item.getItemId() == MENU_DELETE_FROM_LIBRARY) {
	    // The song is deleted only on confirmation; declining still refreshes with
	    // invalidateList(false).
	    String question = getResources().getQuantityString(R.plurals.N_delete_songs, 1);
	    MessageDialog.showYesNo(new QuestionDialog(this), question, 
		    new Runnable() {
			public void run() {
			    delete();
			}
		    },
		    new Runnable() {
			public void run() {
			    invalidateList(false);
			}
		    });
	} else if (item.getItemId() == MENU_SET_AS_RINGTONE) {
	    // Applied at once with no confirmation; this entry is only offered for song rows.
	    MediaStoreUtils.setRingtone(this, mSelectedId);
	}
	
	// True is returned for every item, including ids not handled above, so the event always counts
	// as consumed.
	return true;
    }
    
    /**
     * Deletes the selected song from storage through the parent MainActivity's player binding,
     * then refreshes and goes back if the list is now empty. It runs from the delete confirmation,
     * and subclasses can override it.
     */
    protected void delete() {
	int [] lSelected = {mSelectedId};
	MediaStoreUtils.removeFromStorage(this, ((MainActivity)getParent()).getPlayerBinding(), lSelected);
	invalidateList(true);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	// Logs an analytics event for every long press, before the id check.
	FlurryAgent.onEvent("long press item");
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	mSelectedId = (int) info.id;
	// Header rows report a negative id, so they get no menu.
	if (mSelectedId < 0) return;
	
	// Playlist lists only offer delete and rename. Every other kind gets play (for the three known
	// kinds), one playlist entry, and delete and ringtone for songs.
	if (mCol == ContextListActivity.COLUMN_PLAYLIST_ID) { // playlist id
	    
	    menu.add(0, MENU_DELETE_PLAYLIST, 0, getString(R.string.delete));
	    menu.add(0, MENU_RENAME_PLAYLIST, 0, getString(R.string.rename));
	    
	} else {
	    
	    if (mCol == ContextListActivity.COLUMN_ARTIST_ID) {// artist/album
		menu.add(0, MENU_START_PLAYING, 0, getString(R.string.play));
	    } else if (mCol == ContextListActivity.COLUMN_ALBUM_ID) {
		menu.add(0, MENU_START_PLAYING, 0, getString(R.string.play));
	    } else if (mCol == ContextListActivity.COLUMN_SONG_ID) { // song id
		menu.add(0, MENU_START_PLAYING, 0, getString(R.string.play));
	    }
	    // Inside a playlist the entry removes the row from it; elsewhere it offers adding the row
	    // to a playlist.
	    if (mPlaylist_id > 0) {
		menu.add(0, MENU_DELETE_SONG_FROM_PLAYLIST, 0, getString(R.string.remove_from_playlist));
	    } else {
		menu.add(0, MENU_ADD_PLAYLIST, 1, getString(R.string.add_to_playlist));
	    }
	    
	    // The third menu.add argument is the sort order, so delete (order 2) comes after entries
	    // with order 0 and 1.
	    if (mCol == COLUMN_SONG_ID) {
		menu.add(0, MENU_DELETE_FROM_LIBRARY, 2, getString(R.string.delete));
		menu.add(0, MENU_SET_AS_RINGTONE, 1, getString(R.string.set_as_ringtone));
	    }
	}
    }

    
    /**
     * Turns the selected row into song ids according to mCol and appends them to the given
     * playlist. Albums and artists query all their songs; a song row is used as is.
     */
    private void addSelectedToPlaylist(int playlist) {
	
	Log.d("MediaLibrary", "Adding to playlist: " 
		+ playlist
		+ " mCol: " + mCol
		+ " mSelectedId: " + mSelectedId);
	int songs[] = null;
	// Album and artist ids go in different argument positions of getSongIDs. The cursor is closed
	// in finally, and a failure leaves songs null, so nothing is added.
	if (mCol == ContextListActivity.COLUMN_ALBUM_ID) {
	    Cursor c = null;
	    try {
		c = MediaCursorFetcher.getSongIDs(this, mSelectedId, 0, 0, null, false);
		songs = SQLUtils.getAllIds(c);
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		if (c != null) c.close();
	    }
	} else if (mCol == ContextListActivity.COLUMN_ARTIST_ID) {
	    Cursor c = null;
	    try {
		c = MediaCursorFetcher.getSongIDs(this, 0, mSelectedId, 0, null, false);
		songs = SQLUtils.getAllIds(c);
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		if (c != null) c.close();
	    }
	    
	} else if (mCol == ContextListActivity.COLUMN_SONG_ID) {
	    songs = new int[1];
	    songs[0] = mSelectedId;
	}

	// Skips the call when nothing was found, for example with an unknown mCol or an album with no
	// songs.
	if (songs != null && songs.length > 0) MediaStoreUtils.addToPlaylist(this, songs, playlist);
    }

    /**
     * Subclasses rebuild the adapter here; PlaylistListActivity's version calls goBackEmpty when
     * goBackOnEmpty is true and no rows remain.
     */
    abstract void invalidateList(boolean goBackOnEmpty);
    
    protected void startPlayingAt(int song_id) {
    }
    
    /**
     * goBackEmptyInt is posted rather than called, so the navigation runs after the current
     * callback returns.
     */
    protected final void goBackEmpty() {
	mHandler.post(new Runnable() {
	    public void run () {
		goBackEmptyInt();
	    }
	});
    }
    
    protected abstract void goBackEmptyInt();
    

}
