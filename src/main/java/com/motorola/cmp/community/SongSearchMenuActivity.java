/*
 * Shows a two-entry menu and opens the "com_search_song" tab with a bundle marking the chosen
 * mode, either song or phrase, which SongSearchFormActivity reads to choose which fields to show.
 */
package com.motorola.cmp.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.MenuActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu to choose between searching by song and by phrase.
 */
public class SongSearchMenuActivity extends MenuActivity {

	/**
	 * @return menu items
	 */
	@Override
	protected List<Integer> getMenuItems() 
	{
		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.string.search_by_song);
		items.add(R.string.search_by_phrase);
		return items;
	}
	
	@Override
	protected String getTopBarTitle() 
	{
		return getString(R.string.pelvazo_community);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		String tag = "com_search_song";
		Bundle b = new Bundle();
		// The clicked position is mapped through a freshly built list, so this list's order must
		// match the order of the displayed items.
		int id_string = getMenuItems().get(position);
		switch(id_string)
		{
			case R.string.search_by_song:
				// The tag and key must match those that SongSearchFormActivity.initState reads.
				b.putBoolean(SongSearchFormActivity.KEY_SONG_SEARCH, true);
				break;
			case R.string.search_by_phrase:
				b.putBoolean(SongSearchFormActivity.KEY_PHRASE_SEARCH, true);
				break;			
		}			
		((MainActivity)getParent()).setCurrentTab(tag, b, false);		
	}	
}
