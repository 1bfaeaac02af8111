/*
 * Shows video search results in a list inside a tab hosted by the parent MainActivity. On creation
 * it reads the search terms from the parent's extras, or restores the terms and results from the
 * parent's most recent saved state. When nothing was restored it starts a SearchTask, which
 * fetches XML over HTTP on a background thread, parses it into mResults and then posts to
 * progressHandler. progressHandler either builds the list adapter or shows the no-results text. On
 * failure, a retry/cancel dialog either repeats the search or goes back. Row clicks and the
 * long-press menu index into mResults to play a video or add it to the library.
 */
package com.motorola.cmp.video.gotv;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.GoTvSearchResultsListAdapter;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.UserTask;
import com.motorola.cmp.common.db.VideoLibraryDB;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.Video;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabExtraOptionsMenu;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GoTvSearchResultsActivity extends ListActivity implements TabChildActivity, TabExtraOptionsMenu {

    /**
     * Endpoint queried by fetchXml; the search terms are not in this URL but travel as a request
     * header.
     */
    private static final String API_URL = "http://content.search-provider.example/client/search.android";
    /**
     * Bundle keys written by onTabSaveInstanceState and read back in onCreate from the parent's
     * most recent state.
     */
    private static final String KEY_SAVE_STATE_SEARCH_WORDS = "save_gotv_search_results_words";
    private static final String KEY_SAVE_STATE_VIDEOS = "save_gotv_search_results";
    /**
     * Key under which the search terms are expected in the extras the parent returns for
     * "video_gotv_results".
     */
    public static final String KEY_SEARCH_TERMS = "search_terms";
    private String mSearchWords;
    private SearchTask mSearch;
    /**
     * Null means no search has finished and nothing was restored; onCreate uses this to choose
     * between submitting a search and showing the list.
     */
    private ArrayList<Video> mResults = null;
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected to pick the video to add; -1
     * until a context menu has been opened.
     */
    private int mContextPosition = -1;
    private ImageView mLogoImage;

    private static final int MENU_ADD_LIBRARY = 1; // for the add library context menu
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            // Fresh extras take priority over saved state: only the terms are read, mResults stays
            // null, and a new search runs below.
            Bundle args = ((MainActivity) getParent()).getExtras("video_gotv_results");
            if (args != null) {
                mSearchWords = args.getString(KEY_SEARCH_TERMS);
            } else {
                Bundle b = ((MainActivity) getParent()).getMostRecentState("video_gotv_results");
                if (b != null) {
                    mSearchWords = b.getString(KEY_SAVE_STATE_SEARCH_WORDS);
                    mResults = b.getParcelableArrayList(KEY_SAVE_STATE_VIDEOS);
                    // The message is queued, not handled immediately, so the handler runs after
                    // onCreate returns, when setContentView below has already supplied the list
                    // and no-results views.
                    progressHandler.sendEmptyMessage(0);
                }
            }

            setContentView(R.layout.list_scrollable_loading);
            mLogoImage = (ImageView) findViewById(R.id.logo_image);
            mLogoImage.setVisibility(View.VISIBLE);
            mLogoImage.setImageResource(R.drawable.logo_gotv);

            ((ActivityGroup) getParent()).setTitle(getString(R.string.search_results));

            // Enables the long-press menu built in onCreateContextMenu for the result rows.
            registerForContextMenu(getListView()); // for the add library context
                                                   // menu

            if (mResults == null) {
                submitSearch();
            } else {
                initList();
            }
        } catch (NullPointerException npe) {
            Log.e("VideoApp", "tried to view gotv search results but there were no results passed in", npe);
            goBack();
        }
    }

    /** executes the search request **/
    private void submitSearch() {
        // Clears the current list so old results are not shown while the new search runs.
        setListAdapter(null);
        // Only one search runs at a time; a running task is cancelled first, for example when the
        // retry choice calls this method again.
        if (mSearch != null && mSearch.getStatus() == UserTask.Status.RUNNING) {
            mSearch.cancel(true);
        }
        mSearch = new SearchTask();
        mSearch.execute(mSearchWords);
    }

    /** set the result list **/
    private void initList() {
        if (mResults != null) {
            GoTvSearchResultsListAdapter adapter = new GoTvSearchResultsListAdapter(this, mResults.toArray(new Video[mResults.size()]));
            setListAdapter(adapter);
        } else {
            setListAdapter(null);
        }

    }

    /** tell the user there are no results **/
    private void showNoResults() {
        // Shows the no-results text and hides the list's empty view so that only the text is
        // visible.
        setListAdapter(null);
        ((TextView) findViewById(R.id.text_no_results)).setVisibility(View.VISIBLE);
        getListView().getEmptyView().setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the response body, or "" without any network call when the terms are null or blank
     * (terms "  " trim to length 0). Any failure, such as a bad URL or a timeout, is rethrown as
     * CommunicationException.
     */
    private String fetchXml(String url, String searchTerms) throws CommunicationException {
        String xmlData = "";
        try {
            if (searchTerms != null && searchTerms.trim().length() > 0) {
                URL urlObj = new URL(url);
                URLConnection urlConn = urlObj.openConnection();
                // The terms are sent in a "searchKeyword" request header rather than in the query
                // string.
                urlConn.setRequestProperty("searchKeyword", searchTerms);
                // Timeouts are in milliseconds: 15 seconds to connect and 20 seconds to read.
                urlConn.setConnectTimeout(15000);
                urlConn.setReadTimeout(20000);
                xmlData = StringUtilsExtended.slurp(urlConn.getInputStream());
            }

        } catch (Exception e) {
            throw new CommunicationException("Error connecting to server", e);
        }
        return xmlData;
    }

    /** performs the actual search **/
    private void runSearch(String searchTerms) throws CommunicationException {
        // Runs on the SearchTask background thread and replaces mResults with the parsed list; any
        // fetch or parse error becomes a bare CommunicationException, which doInBackground turns
        // into false.
        try {
            GoTvSearchXMLParser parser = new GoTvSearchXMLParser();
            Log.d("VideoApp", "running gotv search for terms: " + searchTerms);

            String terms = searchTerms;
            String xmlResponse = fetchXml(API_URL, terms);
            mResults = parser.parse(xmlResponse);
        } catch (Exception e) { // wrap all exceptions with
                                                // CommunicationException
            throw new CommunicationException();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        FlurryAgent.onEvent("open gotv");
        // position indexes mResults directly, because progressHandler builds the adapter from this
        // list in the same order.
        Video result = mResults.get(position);
        Log.d("VideoApp", "GoTv Clicked: " + result.video_title);
        ((MainActivity) getParent()).startPlayingVideo(mResults.toArray(new Video[mResults.size()]),
                position);

    }

    private void goBack() {
        ((MainActivity) getParent()).goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is always consumed here and routed through the parent's goBack; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD_LIBRARY:
                // Uses the index stored by the most recent onCreateContextMenu.
                Video vid = mResults.get(mContextPosition);
                VideoLibraryDB.addVideo(this, vid);
                break;
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Stores the row id reported by the adapter; onContextItemSelected later uses it as an
        // index into mResults.
        mContextPosition = (int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
        menu.add(0, MENU_ADD_LIBRARY, 0, getString(R.string.add_library));

    }
    
    @Override
    public void onTabSaveInstanceState(Bundle out) {
        // Lets onCreate restore the terms and results from the parent's state without a new
        // search; mResults may still be null here if no search has finished.
        out.putString(KEY_SAVE_STATE_SEARCH_WORDS, mSearchWords);
        out.putParcelableArrayList(KEY_SAVE_STATE_VIDEOS, mResults);
    }

    @Override
    public Object onTabSaveObject() {
        //nothing to do here
        return null;
    }

    @Override
    public void appendMenuItems(Menu out) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_tab_gotv, out);
    }

    @Override
    public boolean onMenuOptionSelected(MenuItem item) {
        boolean handled = false;
        // Only the channels item is handled, by switching the parent to the channels tab; any
        // other item returns false.
        if (item.getItemId() == R.id.menu_gotv_channels) {
            ((MainActivity) getParent()).setCurrentTab("video_gotv_channels");
            handled = true;
        }
        return handled;
    }

    /** handles the search requests asynchronously from the ui thread **/
    private class SearchTask extends UserTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isSuccess = false;
            try {
                // Only the first parameter, the search terms, is used; the result is true only if
                // runSearch finishes without throwing.
                runSearch(params[0]);
                isSuccess = true;
            } catch (CommunicationException e) {
                isSuccess = false;

            }
            return isSuccess;
        }

        @Override
        protected void onResults(Boolean result) {
            super.onResults(result);
            if (result) {
                // The list update goes through progressHandler, the same path used after a restore
                // in onCreate.
                progressHandler.sendEmptyMessage(0);
            } else {
                // Shows a network-error dialog in which one runnable runs submitSearch again and
                // the other leaves through the parent's goBack.
                MessageDialog.showRetryCancel(new NetworkErrorDialog(GoTvSearchResultsActivity.this), null, new Runnable(){
                    @Override
                    public void run() {
                        submitSearch();   
                    }}, new Runnable(){
                        @Override
                        public void run() {
                            goBack();
                        }});
            }
        }
    }

    /**
     * A non-empty mResults becomes a new adapter; null or an empty list shows the no-results text
     * instead.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mResults != null && mResults.size() > 0) {
                GoTvSearchResultsListAdapter adapter = new GoTvSearchResultsListAdapter(GoTvSearchResultsActivity.this,
                        mResults.toArray(new Video[mResults.size()]));
                setListAdapter(adapter);
            } else {
                showNoResults();
            }
            super.handleMessage(msg);
        }
    };
}
