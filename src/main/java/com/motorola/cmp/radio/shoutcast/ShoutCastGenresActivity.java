/*
 * Fetches a genre list on a background thread with GenreParser, and a Handler on the UI thread
 * turns the outcome into a filterable list or an error dialog. Whether the alternate genre set is
 * used (mTwGenres), and the saved scroll state, come from the parent's most recent saved bundle
 * or, failing that, from the tab extras. onTabSaveInstanceState writes them back under the same
 * keys. Clicking a genre switches the parent to the stations tab with that genre.
 */
package com.motorola.cmp.radio.shoutcast;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.ScrollableArrayAdapter;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.pelvazo.common.radio.shoutcast.GenreParser;
import com.pelvazo.common.tabs.TabChildActivity;

public class ShoutCastGenresActivity extends ListActivity implements
		TabChildActivity {
	/**
	 * Message codes the worker thread sends and handleMessage dispatches on; the three values are
	 * distinct.
	 */
	private int MESSAGE_SERVER_ERROR = 0;
	private int MESSAGE_SHOW_RESULTS = 1;
	private int MESSAGE_NO_RESULTS = 2;
	
	private static final String KEY_LIST_STATE = "list_state";

	/**
	 * ShoutCastMainActivity puts the same literal "tw_genres" into the extras, so the two strings
	 * must stay equal.
	 */
	public static final String KEY_TW_GENRES = "tw_genres";
	
	private String[] mGenres;
	/**
	 * Chooses which genre set GenreParser returns, and whether station requests carry a limit.
	 */
	private boolean mTwGenres = false;

	/**
	 * Saved list view state; when non-null, the results restore the previous scroll position.
	 */
	private Parcelable mListState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_scrollable_loading);
		ImageView branding = (ImageView) findViewById(R.id.logo_image);
		branding.setImageResource(R.drawable.shoutcast_logo);
		branding.setVisibility(View.VISIBLE);
		// Keeps the list empty while the genres load.
		getListView().setAdapter(null);

	    ActivityGroup parent = ((ActivityGroup) getParent());
	    parent.setTitle(R.string.internet_radio_genres);

	    // Saved state from an earlier visit wins over the extras. For example, a first visit from
	    // the top-genres menu entry reads tw_genres=true from the extras, while a return visit
	    // restores both the flag and the list state.
	    Bundle b = ((MainActivity)getParent()).getMostRecentState("radio_sc_genres");
	    if(b != null) {
	    	mListState = b.getParcelable(KEY_LIST_STATE);
	    	mTwGenres = b.getBoolean(KEY_TW_GENRES, false);
	    } else {
	    	b = ((MainActivity)getParent()).getExtras("radio_sc_genres");
	    	if(b != null) {
	    		mTwGenres = b.getBoolean(KEY_TW_GENRES, false);
	    	}
	    }
		
		// Parsing runs off the UI thread. mGenres is assigned before the message is sent, so the
		// handler reads the finished value.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					GenreParser p = new GenreParser();
					mGenres = p.getGenres(mTwGenres);
					// A null result maps to no-results, and any exception maps to the server
					// error.
					handler
						.sendEmptyMessage((mGenres == null) ? MESSAGE_NO_RESULTS
								: MESSAGE_SHOW_RESULTS);
				} catch (Exception e) {
					handler.sendEmptyMessage(MESSAGE_SERVER_ERROR);
				}
			}
		};

		t.start();
	}

	private void goBack() {
		((MainActivity) getParent()).goBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack();
			rval = true;
		} else {
			rval = super.onKeyDown(keyCode, event);
		}
		return rval;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String g = (String)getListAdapter().getItem(position);
		Bundle b = new Bundle();
		b.putString("genre", g);
		if(mTwGenres) {
			// For example, a click on genre g in alternate mode sends {"genre": g, "limit": 100};
			// otherwise only the genre is sent.
			b.putInt("limit", 100);
		}
		((MainActivity) getParent()).setCurrentTab("radio_sc_stations", b, false);
	}

	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MESSAGE_SERVER_ERROR) {
				// Confirming the network error dialog runs goBack and leaves this screen.
				MessageDialog
						.showOk(new NetworkErrorDialog(ShoutCastGenresActivity.this), null,
								new Runnable() {
									public void run() {
										goBack();
									}
								});

			} else if (msg.what == MESSAGE_SHOW_RESULTS) {
				if(mListState != null) {
					// Disabling the layout animation stops the list from animating in over the
					// restored scroll position.
					getListView().setLayoutAnimation(null);
				}
				ScrollableArrayAdapter<String> adapter = new ScrollableArrayAdapter<String>(ShoutCastGenresActivity.this,
						R.layout.list_item, R.id.text1, mGenres);
				setListAdapter(adapter);
				if(mListState != null) {
					// Runs after the adapter is set, because the saved state refers to the
					// adapter's rows.
					getListView().onRestoreInstanceState(mListState);
				}
				getListView().setTextFilterEnabled(true);
				getListView().requestFocus();
			} else if (msg.what == MESSAGE_NO_RESULTS) {
				MessageDialog.showOk(new ErrorDialog(ShoutCastGenresActivity.this), getString(R.string.no_results));
			}
		}
	};

	@Override
	public void onTabSaveInstanceState(Bundle b) {
		// Stored under the keys that onCreate reads back through getMostRecentState.
		Parcelable p = getListView().onSaveInstanceState();
		b.putParcelable(KEY_LIST_STATE, p);
		b.putBoolean(KEY_TW_GENRES, mTwGenres);
	}

	@Override
	public Object onTabSaveObject() {
		// No object is kept across tab switches.
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// nothing to do in these cases
		this.goBack();
	}
}
