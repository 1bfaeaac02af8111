/*
 * Shows the matches of one song-ID search as a list and passes a tapped match to the detail tab.
 * onCreate takes the matches from the parent's extras for this tab when present. Otherwise it uses
 * the most recent state saved through onTabSaveInstanceState, which stores the same array and the
 * listen start time. mStart travels with each match to the detail screen. A NullPointerException
 * anywhere in setup is logged, and the parent then navigates back.
 */
package com.motorola.cmp.songid;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.SongIDResultsAdapter;
import com.motorola.cmp.advertising.Advertisement;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.Log;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.songid.SearchResults;
import com.pelvazo.common.partner.songid.SongIDProvider;
import com.pelvazo.common.tabs.TabChildActivity;

/** 
 * Screen displaying the song info returned from the song id server
 * 
 */
public class SongIDResultsActivity extends ListActivity implements TabChildActivity {
	
	/**
	 * Bundle key for the results. In extras it holds a SearchResults parcelable, but in saved tab
	 * state it holds a SongInfo array.
	 */
	public static final String KEY_SEARCH_RESULTS = "search_results";
	
	private SongInfo[] mResults;
	/**
	 * Listen start time, passed along unchanged; it is -1 when no bundle supplies one.
	 */
	private long mStart = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			Bundle b;
			
			// Fresh navigation extras take priority over saved state, so a newly delivered result
			// set replaces the one saved earlier.
			if ((b = ((MainActivity)getParent()).getExtras("songid_results")) != null) {
				SearchResults results = b.getParcelable(KEY_SEARCH_RESULTS);
				
				mStart  = b.getLong("songid_listen_start", -1);

				// If the extras lack this key, results is null and this line throws, which lands
				// in the catch below.
				mResults = results.results;

				Advertisement ad = b.getParcelable(SongIDSongDetailActivity.KEY_SONGID_AD);
			} else if ((b = ((MainActivity)getParent()).getMostRecentState("songid_results")) != null) {
				
				// Saved state holds a plain Parcelable array, so each element is cast back to
				// SongInfo. A null or empty array leaves mResults null, and the list shows
				// nothing.
				Parcelable[] p = b.getParcelableArray(KEY_SEARCH_RESULTS);
				
				if (p != null) {
					if (p.length > 0) {
						mResults = new SongInfo[p.length];
						
						for (int i = 0; i < p.length ; i++) {
							mResults[i] = (SongInfo)p[i];
						}
					}
				}
				
				mStart  = b.getLong("songid_listen_start", -1);
				Advertisement ad = b.getParcelable(SongIDSongDetailActivity.KEY_SONGID_AD);
			}

			setContentView(R.layout.songid_results_list_activity);
			((ActivityGroup)getParent()).setTitle(getString(R.string.search_results));

			// Update the SongID logo displayed on the results screen
		    SongIDProvider prov = AppConfigSettings.getSongIDProvider( this );
			Drawable logo_image = prov.getBrandLogoDrawable(this);
			
			// The logo area is hidden when the provider has no logo to show.
			if (logo_image != null) {
				((ImageView)findViewById(R.id.logo_image)).setImageDrawable(logo_image);
				((ImageView)findViewById(R.id.logo_image)).setVisibility(View.VISIBLE);
			} else {
				((ImageView)findViewById(R.id.logo_image)).setVisibility(View.GONE);
			}
			
			registerForContextMenu(getListView());

			initList();
		} catch (NullPointerException npe) {
			Log.e("PelvaZo", 
				    "tried to view song id results but there were no results passed in", npe);
			goBack();			
		}
	}
    
	private void initList() {
		// fill the list
		if(mResults != null){
			SongIDResultsAdapter adapter = new SongIDResultsAdapter(this, mResults );
			setListAdapter(adapter);
		} else {
			setListAdapter(null);
		}
	}
	
	@Override
	protected void  onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		SongInfo result = mResults[position];
		Log.d("PelvaZo", "Clicked: " + result.artist + " / " + result.album + " / " + result.title);

		Bundle b = new Bundle();
		b.putParcelable(SongIDSongDetailActivity.KEY_SONGID_SONGINFO, result);
		// Forwards mStart so the detail page keeps the original listen start time.
		b.putLong("songid_listen_start", mStart);
		((MainActivity)getParent()).setCurrentTab("songid_detail", b, false, true);		
	}

	private void goBack(){
		((MainActivity)getParent()).goBack();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bConsumed = false;
		
		// Back is handled through the parent's navigation and reported as consumed.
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
	
	//
	// TabChildActivity interface
	//
	public void onTabSaveInstanceState(Bundle b) {
		// Written as a Parcelable array, which is why the saved-state branch in onCreate reads it
		// with getParcelableArray.
		b.putParcelableArray(KEY_SEARCH_RESULTS, mResults);
		b.putLong("songid_listen_start", mStart);

	}

	public Object onTabSaveObject() {
		// No extra object is retained; all state goes through the Bundle.
		return null;
	}
	
}
