/*
 * Collects an artist and a title and, when at least one is filled in, hands them to the parent
 * MainActivity. The parent switches to the video results tab with a bundle of search keys. Field
 * contents are saved into the tab host through onTabSaveInstanceState under KEY_ARTIST and
 * KEY_TITLE and read back by initState. initState prefers extras passed to this tab and otherwise,
 * only at creation, uses the most recent saved state.
 */
package com.motorola.cmp.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.community.wikiInputFilter;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

public class VideoSearchActivity extends Activity implements TabChildActivity {
    
    private Button mSearchButton;
    
    private EditText mArtistField;
    private EditText mTitleField;
    private YouTubeVideo[] mVideos;
    
    // keys for what gets saved
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_TITLE = "title";
    
    private View.OnClickListener searchClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Either field alone is enough to search; with both empty an error dialog is shown
            // instead.
            if (mArtistField.getText().length() > 0 || mTitleField.getText().length() > 0) {
                Bundle b = new Bundle();
                b.putString(GeneralVideoResultsActivity.KEY_SEARCH_ARTIST, mArtistField.getText().toString());
                b.putString(GeneralVideoResultsActivity.KEY_SEARCH_TITLE, mTitleField.getText().toString());
                // The bundle also carries the heading and loading message for the results tab to
                // display.
                b.putString(GeneralVideoResultsActivity.KEY_TITLE, getString(R.string.search_results));
                b.putString(GeneralVideoResultsActivity.KEY_LOADING_MESSAGE, getString(R.string.loading_list));
                ((MainActivity) getParent()).setCurrentTab("video_results", b, false);
            } else {
                showWarning(getString(R.string.spec_title_artist));
            }
        }
    };
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.video_search);
        
        mSearchButton = (Button) findViewById(R.id.button_search);
        mArtistField = (EditText) findViewById(R.id.text_artist);
        mTitleField = (EditText) findViewById(R.id.text_title);
        mArtistField.setFilters(new InputFilter[] { new wikiInputFilter() });
        mTitleField.setFilters(new InputFilter[] { new wikiInputFilter() });
        mSearchButton.setOnClickListener(searchClick);

        // Passed false so a saved state may be restored on creation; onResume passes true and only
        // applies extras.
        initState(false);

    }
    
    private void goBack() {
        ((MainActivity) getParent()).goBack();
    }
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed after the parent navigates back; other keys get the default handling.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initState(true);
    }
    
    private void initState(boolean resume) {
        Bundle b = ((TabHostActivity)getParent()).getExtras("video_search");
        if (b != null) {
            String artist = b.getString(KEY_ARTIST);
            String title = b.getString(KEY_TITLE);
            // Extras are applied only when both artist and title are non-empty, so a bundle with
            // just one of them leaves the fields untouched. When extras exist, the saved state is
            // not consulted at all.
            if (artist != null && title != null && artist.length() > 0 && title.length() > 0) {
                mArtistField.setText(artist);
                mTitleField.setText(title);
            }
        } else {
            if (!resume) {
                Bundle icicle = ((TabHostActivity)getParent()).getMostRecentState("video_search");
                if (icicle != null) {
                    mArtistField.setText(icicle.getString(KEY_ARTIST));
                    mTitleField.setText(icicle.getString(KEY_TITLE));
                }
            }
        }
    }

    private void showWarning(String warn) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(true)
            .setMessage(warn)
            .setNeutralButton(R.string.ok, null)
            .show();
    }

    /**
     * Writes the same keys that initState later reads back through getMostRecentState.
     */
    public void onTabSaveInstanceState(Bundle b) {
        b.putString(KEY_TITLE, mTitleField.getText().toString());
        b.putString(KEY_ARTIST, mArtistField.getText().toString());
    }

    /**
     * No object beyond the bundle is kept for this tab.
     */
    public Object onTabSaveObject() { return null; }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
