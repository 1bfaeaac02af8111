/*
 * Search screen inside the MainActivity tab host. A text box and a button send the typed words to
 * the GoTV results tab. The words are saved into a tab state bundle and restored from the parent
 * when the screen is rebuilt. BACK and the options menu are routed through the parent. Every
 * parent call casts getParent() to MainActivity, so this activity must run as its child.
 */
package com.motorola.cmp.video.gotv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabExtraOptionsMenu;

public class GoTvSearchActivity extends Activity implements TabChildActivity, TabExtraOptionsMenu {

    private static final String KEY_SAVE_STATE_SEARCH_WORDS = "save_gotv_video_state_searchwords"; //$NON-NLS-1$

    private EditText mSearchBox;
    private Button   mSearchButton;

    @Override
	protected void onStart() {
        super.onStart();
        // Opens an analytics session for each visible period; onStop closes it, so the two calls
        // must stay paired.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        setTitle(R.string.search_music_news);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryLeaksManager.getInstance().monitorObject(this);

        setContentView(R.layout.gotv_search);

        mSearchButton = (Button)findViewById(R.id.btnSearch);
        mSearchBox = (EditText)findViewById(R.id.searchBox);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitSearch();
			}
        });

        // Reads the bundle that onTabSaveInstanceState writes under the same key; a null bundle
        // leaves the box empty.
        Bundle b = ((MainActivity)getParent()).getMostRecentState("video_news");
		if (b != null ) {
    		String searchWords = b.getString(KEY_SAVE_STATE_SEARCH_WORDS);
    		mSearchBox.setText(searchWords);
    	}
    }

    private void submitSearch() {
    	FlurryAgent.onEvent("search gotv");

    	Bundle b = new Bundle();
		// The text is sent as it stands, so an empty box still switches to the results tab with an
		// empty string.
		b.putString("search_terms", mSearchBox.getText().toString());
		((MainActivity)getParent()).setCurrentTab("video_gotv_results", b, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
	}


    public void onTabSaveInstanceState(Bundle b) {
    	// FIXME consider using onTabSaveObject() instead to save state
    	b.putString(KEY_SAVE_STATE_SEARCH_WORDS, mSearchBox.getText().toString());
    }

    public Object onTabSaveObject() {
    	// no objects to save; everything is in bundle
    	return null;
    }


 // handle BACK button
    private void goBack() {
		((MainActivity)getParent()).goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is consumed and passed to the parent's history, so the activity's default BACK
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void appendMenuItems(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate( R.menu.video_tab_gotv, menu);
    }

    public boolean onMenuOptionSelected(MenuItem item) {
    	// Returns true only for the channels item, which tells the caller the selection was
    	// handled; every other item returns false.
    	if (item.getItemId() == R.id.menu_gotv_channels) {
    		((MainActivity)getParent()).setCurrentTab("video_gotv_channels");
    		return true;
    	}
    	return false;
    }


}
