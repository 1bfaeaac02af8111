/*
 * Lists the song-ID search history kept by the configured provider and routes the user to other
 * tabs of the parent MainActivity. onStart fetches the provider, logo and history each time the
 * screen becomes visible and stores the history in mResults. initList wraps mResults in an
 * adapter, so each list position indexes straight into that array. Tapping an entry sends it to
 * the detail, results or listening tab depending on how many matches it holds. A long press on an
 * entry with no matches asks whether to delete it from the history database, then reloads the
 * list.
 */
package com.motorola.cmp.songid;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.SongIDSearchHistoryAdapter;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.QuestionDialog;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.songid.OnResultDeletedListener;
import com.pelvazo.common.partner.songid.SearchResults;
import com.pelvazo.common.partner.songid.SongIDProvider;
import com.pelvazo.partner.midomi.db.SearchHistoryDb;

/**
 * Shows the previous search results and allows the 
 * user to start listening for a new song.
 * 
 */
public class SongIDMainActivity extends ListActivity {

	private Button mDoSongIdButton;
	
	/**
	 * History loaded in onStart. List positions map one-to-one onto this array, so it must only be
	 * replaced together with a fresh adapter via initList.
	 */
	private SearchResults[] mResults = null;
	
	/**
	 * Provider fetched in onStart and reused by the delete confirmation to re-read the history.
	 */
	private SongIDProvider prov;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.songid_main);
	    
	    ((MainActivity)getParent()).setTitle(R.string.song_id);
	    
	    ((Button) findViewById(R.id.btnRunSearch)).setOnClickListener(new View.OnClickListener() {
				// Opens the listening tab with no bundle, unlike retrySong's no-match case, which
				// passes the old entry under song_id_resubmit.
				public void onClick(View v) {
					((MainActivity)getParent()).setCurrentTab("songid_listening", null, false, true);
				}
			});
	    
	    // Enables long presses on rows so onCreateContextMenu can offer to delete an entry.
	    registerForContextMenu(getListView());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onEvent("songid launched");

	    // Done in onStart rather than onCreate so the provider, logo and history are refreshed
	    // whenever the screen becomes visible again.
	    prov = AppConfigSettings.getSongIDProvider( this );
		Drawable logo_image = prov.getBrandLogoDrawable(this);
		
		if (logo_image != null) {
			((ImageView)findViewById(R.id.logo_image)).setImageDrawable(logo_image);
		} else {
			((ImageView)findViewById(R.id.logo_image)).setVisibility(View.GONE);
		}
	    
	    // Registered on every start. When the provider reports a deleted result, that song's
	    // cached thumbnail is dropped from the image cache as well.
	    prov.setOnResultDeletedListener(new OnResultDeletedListener() {
			public void onResultDeleted(SongInfo song) {
				// Clear the song's album art file from the image cache 
				RemoteImageView.deleteImageCache(song.album_art_thumb_url);
			}
	    });
		
		// get previous results
	    mResults = prov.getSearchHistory(this);
		
	    // fill the list
	    initList();
	}
	
	/**
	 * Rebuilds the adapter from mResults. A null history sets a null adapter, which clears the
	 * list instead of leaving stale rows.
	 */
	private void initList() {
		// fill the list
		if(mResults != null){
			SongIDSearchHistoryAdapter adapter = new SongIDSearchHistoryAdapter(this, mResults);
			setListAdapter(adapter);
		} else {
			setListAdapter(null);
		}
	}
	
	@Override
	protected void  onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FlurryAgent.onEvent("previous songid selected");
		// The position indexes mResults directly because the adapter was built from this same
		// array.
		SearchResults result = mResults[position];
		retrySong(result);
	}
	
	/**
	 * Chooses the next tab by match count. Exactly one match opens its detail page, and two or
	 * more open the results list. No matches, or a null array, resubmits the stored search to the
	 * listening tab. For example, an entry whose results.length is 3 goes to songid_results
	 * carrying the whole SearchResults.
	 */
	private void retrySong(SearchResults result){
		 if (result.results != null && result.results.length == 1){
			Bundle b = new Bundle();
			b.putParcelable(SongIDSongDetailActivity.KEY_SONGID_SONGINFO, result.results[0]);
			((MainActivity)getParent()).setCurrentTab("songid_detail", b, false);
		} else if (result.results != null && result.results.length > 0){
			Bundle b = new Bundle();
			b.putParcelable(SongIDResultsActivity.KEY_SEARCH_RESULTS, result);
			((MainActivity)getParent()).setCurrentTab("songid_results", b, false);
		} else {
			Bundle b = new Bundle();
			b.putParcelable("song_id_resubmit", result);
			((MainActivity)getParent()).setCurrentTab("songid_listening", b, false, true);			
		}		
	}
	
	private void goBack(){
		((MainActivity)getParent()).goBack();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bConsumed = false;
		// Back goes through the parent's own navigation instead of finishing this child activity;
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goBack();
			bConsumed = true;
		}
		else
		{
			bConsumed = super.onKeyDown(keyCode, event);
		}
		
		return bConsumed;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// No menu items are added here. An entry without matches gets a yes/no prompt instead, and
		// entries with matches get nothing.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		SearchResults result = mResults[info.position];
		// A length is never negative, so this test means a null or empty results array.
		if (result.results == null || result.results.length <= 0) {
			final SearchResults tempresults = result;
			MessageDialog.showYesNo(new QuestionDialog(this), getResources().getString(R.string.confirm_remove_songid_record), new Runnable() { 
				public void run() {
					SearchResults result = tempresults;
					Context ctx = SongIDMainActivity.this.getApplicationContext();
					SearchHistoryDb.deleteSearchResult(ctx, result);
					// After the delete, history is re-read from the provider and the adapter
					// rebuilt, so positions stay aligned with mResults.
					SongIDMainActivity.this.mResults = prov.getSearchHistory(ctx);
					SongIDMainActivity.this.initList();
				} }, new Runnable() { 
				// Answering No runs this empty action, which leaves the history untouched.
				public void run() {
				}
			});
		}
    }
}
