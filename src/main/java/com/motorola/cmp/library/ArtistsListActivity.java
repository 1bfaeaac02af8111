/*
 * Shows the artists list inside a tabbed parent activity, with text filtering backed by a fresh
 * artist query for each filter string. On create it restores its go-back flag and scroll position
 * from the parent's most recent "lib_artists" state, then builds the adapter. Clicking an artist
 * opens the "lib_albums" tab with that artist's id and name, under the keys AlbumsListActivity
 * reads. From onResume to onPause a media scanner listener toggles the parent's progress indicator
 * and rebuilds the list when a scan ends. A nested adapter shows the "<unknown>" artist as
 * localized text and gives it the first letter of the following row.
 */
package com.motorola.cmp.library;

import android.app.ActivityGroup;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.ScrollableSimpleCursorAdapter;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.MediaCursorFetcher;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.receiver.MediaScannerReceiver;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

/**
 * Displays the list of artists; selecting an artist displays that artist's albums.
 *
 */
public class ArtistsListActivity extends ContextListActivity implements TabChildActivity {

    /**
     * Private here, unlike the public keys that AlbumsListActivity shares.
     */
    private final static String KEY_LIST_STATE = "list_state";
    private final static String KEY_GO_BACK_EMPTY = "gobackempty";
    
    /**
     * When true, a rebuild that finds no artists navigates back; a click sets it so later empty
     * rebuilds return to the previous view.
     */
    private boolean mGoBackOnEmpty = false;
    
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
        ((ActivityGroup)getParent()).setTitle(R.string.artists);
                
        setListIdColumn(1);        
                
        // Only the most recent saved state is checked here; this tab takes no extras.
        Bundle b = ((MainActivity)getParent()).getMostRecentState("lib_artists");
        if (b != null) {          
            mGoBackOnEmpty = b.getBoolean(KEY_GO_BACK_EMPTY, false);                             
            // The adapter is set before the list state is restored so the saved scroll position
            // has rows to apply to.
            invalidateList(mGoBackOnEmpty);
            Parcelable parcelable = b.getParcelable(KEY_LIST_STATE);
            if (parcelable != null)
                getListView().onRestoreInstanceState(parcelable);                                 
        }
        else
            invalidateList(mGoBackOnEmpty);
                                    
    }        
    
    // go back to main view
    private void goBack() {
        ((MainActivity) getParent()).goBack();
    }
    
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
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        mMediaScannerReceiver.startListening(this);
        
        // mark the progress as indeterminate while the media scanner is still scanning
        boolean isMediaScannerScanning = MediaStoreUtils.isMediaScannerScanning(this);
        setIndeterminateProgressBarVisibility(isMediaScannerScanning);
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // the next view will return here
        mGoBackOnEmpty = true;  
        // This list adds no header, so the position maps directly onto the cursor row.
        Cursor c = (Cursor)getListAdapter().getItem(position);
        c.getInt(c.getColumnIndex("number_of_albums"));
        String ar = c.getString(c.getColumnIndex("artist"));

        String tag = null;
        Bundle b = null;
        try {
            tag = "lib_albums";
            b = new Bundle();                
            // The row id becomes the artist id and the row's name the title shown by
            // AlbumsListActivity.
            b.putInt(AlbumsListActivity.KEY_ARTIST_ID, (int)id);
            b.putString(AlbumsListActivity.KEY_ARTIST, ar);
        } 
        catch (Exception ex) {
            Log.e("PelvaZo", "ArtistListActivity - ", ex);
        }
        ((TabHostActivity)getParent()).setCurrentTab(tag, b, false);
    }    
    
    /**
     * A new artists cursor is fetched on every call, with a null filter for the full list.
     */
    void invalidateList(boolean goBackEmptyIfTrue) {
        Cursor media_cursor = MediaCursorFetcher.getArtists(this,null);
        ArtistListAdapter adapter = new ArtistListAdapter(this, R.layout.list_item, media_cursor, 
                new String[] { "artist" }, new int[] { R.id.text1 });
        // Each filter string re-runs the query with that text, e.g. typing "be" calls
        // getArtists(this, "be").
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence artist) {
                return MediaCursorFetcher.getArtists(ArtistsListActivity.this, artist.toString());
            }
        });
        getListView().setTextFilterEnabled(true); // filtering works
        // When going back on empty, the current adapter is left in place.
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
     * Saves only the scroll state and the go-back flag; the list itself is rebuilt from the query.
     */
    @Override
    public void onTabSaveInstanceState(Bundle outState) {        
        outState.putParcelable(KEY_LIST_STATE, getListView().onSaveInstanceState());
        outState.putBoolean(KEY_GO_BACK_EMPTY, mGoBackOnEmpty);      
    }

    @Override
    public Object onTabSaveObject() {
        return null;
    }
    
    @Override
    protected void onDestroy() { 
        super.onDestroy();
        if (getListAdapter() != null && ((CursorAdapter)getListAdapter()).getCursor() != null)
            ((CursorAdapter)getListAdapter()).getCursor().close();
    }
    
    /**
     * Posted through runOnUiThread so scanner callbacks can call it from any thread.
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
     * A scan start shows the parent's indicator; a scan finish hides it and rebuilds the list
     * without going back.
     */
    private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver()
    {
        @Override
        public void onStart()
        {
            setIndeterminateProgressBarVisibility(true);
            FlurryAgent.onEvent("artists activity opened");
        }

        @Override
        public void onFinished()
        {
            setIndeterminateProgressBarVisibility(false);
            invalidateList(false);
        };
    };
    
    @Override
    protected void onPause()
    {
        super.onPause();

        // Balances the startListening call in onResume.
        mMediaScannerReceiver.stopListening(this);
    }
    
    private static class ArtistListAdapter extends ScrollableSimpleCursorAdapter {
        
        /**
         * Name of the first bound column; it is read again in getFirstLetter.
         */
        private final String mCol;
         
        public ArtistListAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
            // Field initializers run before this body, so mViewBinder already exists when passed
            // to setViewBinder; it reads mUnknown only at bind time.
            mUnknown = context.getString(R.string.unknown_artist);  
            setViewBinder(mViewBinder);
            mCol = from[0];
        }
     
        private final String mUnknown;
        
        // Use a ViewBinder so we make sure to substitute the unknown string as needed.
        private final SimpleCursorAdapter.ViewBinder mViewBinder = new SimpleCursorAdapter.ViewBinder() {
            // A null name binds as empty and "<unknown>" as the localized string; returning true
            // for a TextView skips the default binding, while false leaves the view to the
            // adapter.
            public boolean setViewValue(View view, Cursor cur, int columnIndex) {
                // Get the name of the artist.
                String artist = cur.getString(columnIndex);
                // If it's null, follow (but don't convert) the convention of displaying nothing.
                if (artist == null) 
                    artist = "";
                else if ("<unknown>".equals(artist))
                    artist = mUnknown;
                
                if (view instanceof TextView) {
                    ((TextView) view).setText(artist);
                    return true;
                }
                return false;
            }
        };
        
        /**
         * Getting the first letter means looking at the first letter of the
         * artist, unless the artist is unknown in which case we use the
         * first letter of the next item.
         * 
         * {@inheritDoc}
         */
        @Override
        public char getFirstLetter(int position) {
            // Example: if row 4 holds "<unknown>", its letter is taken from row 5; a null row or a
            // null name yields 'A'.
            Cursor cl = (Cursor)getItem(position);
            // Normal case
            String col_name = null;
            if (cl != null) {
                col_name = cl.getString(cl.getColumnIndexOrThrow(mCol));
                if ("<unknown>".equals(col_name)) {
                    // Unknown: group it with the next item instead
                    return super.getFirstLetter(position+1);
                }                                               
            }
            return (col_name != null) ? col_name.charAt(0) : 'A';
     
        }         
    }
}
