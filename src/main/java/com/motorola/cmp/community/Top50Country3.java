/*
 * Lists countries and opens the tab named by mLaunchTag with the chosen country code. On the first
 * load, a background thread fetches the feed and CountryParser fills the adapter; the adapter is
 * then attached on the UI thread. At onStop the adapter's data is copied into a static array, so a
 * later instance can refill from that array instead of the network. mLoading stops a resume that
 * happens during a fetch from starting a second one. A saved list scroll state is applied once,
 * the next time an adapter is set.
 */
package com.motorola.cmp.community;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.CountryAdapter;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.model.Country;
import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.http.HttpGetWorker;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * List of countries shown when user selects Top50Country2 menu item.
 * This extends ListActivity so the selector is not shown on touch. To keep consistent
 * with other usabilities in this app, we should consider extending of MenuActivity, which has
 * code to highlight a clicked item.
 */
public class Top50Country3 extends ListActivity implements
		TabChildActivity {

	private CountryAdapter mAdapter;

	public static String KEY_TAG_LAUNCH = "open_for_country";
	public static String KEY_COUNTRY_CODE = "country";
	/**
	 * Fetched with a wait limit of 30 passed to submitAndWait.
	 */
	private static final String FEED_API = "http://lyrics.musicportal.example/portal/services/getCountriesXML";
	private static final String KEY_LIST_STATE = "list_state";
	
	/**
	 * This array is static, so it is shared by every instance. It is written in onStop and read in
	 * initState.
	 */
	private static Country[] countries;
	/**
	 * This holds the scroll state until the next setListAdapter call, which applies it and clears
	 * it.
	 */
	private Parcelable mRestoreListViewState;
	/**
	 * The default is used when the bundle carries no launch tag.
	 */
	private String mLaunchTag = "pls_top50";
	/**
	 * The field is volatile because the loader thread clears it while initState reads it on the UI
	 * thread.
	 */
	private volatile boolean mLoading;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.list_scrollable_loading);
		getParent().setTitle(getString(R.string.pelvazo_community));
		mAdapter = new CountryAdapter(this, new Handler());
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    initState();
	}

	private void initState() {
	    // Unlike Top50Country2, saved state is checked before fresh extras here.
	    Bundle lBundle = ((TabHostActivity)getParent()).getMostRecentState("com_top50_countries");
	    if (lBundle == null)
	        lBundle = ((TabHostActivity)getParent()).getExtras("com_top50_countries");
	    
        // With no bundle from either source, the list is neither filled nor loaded.
        if (lBundle != null) {
            mRestoreListViewState = lBundle.getParcelable(KEY_LIST_STATE);
            String lTag = lBundle.getString(KEY_TAG_LAUNCH);
            if (lTag != null)
                mLaunchTag = lTag;
            if (mLoading) {
                // The running load sets the adapter when it finishes.
            } else if (mAdapter.getCount() > 1) {
                // More than the pinned US row: the countries are already in the adapter.
                setListAdapter(mAdapter);
            } else if (countries != null && countries.length > 1) {
                // The cached array is reused only when it holds more than one entry; otherwise a
                // fresh fetch runs.
                for (Country c : countries) {
                    mAdapter.addItem(c);
                }
                setListAdapter(mAdapter);
            } else {
                //otherwise kick off callback listener here
                mLoading = true;
                // The flag is set before the thread starts, so resumes during the fetch skip
                // loading again.
                new Thread(listInitializer).start();
            }
        }
	}
	

	@Override
	public void setListAdapter(ListAdapter pAdapter) {
		super.setListAdapter(pAdapter);
		if (mRestoreListViewState != null) {
			// The state is restored after the adapter is attached so the saved position maps onto
			// the loaded rows.
			getListView().onRestoreInstanceState(mRestoreListViewState);
			mRestoreListViewState = null;
		}		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This copies the adapter's data into the static cache for the next instance.
		countries = mAdapter.getDataArray();
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position indexes the adapter directly.
		String countryCode = ((Country)mAdapter.getItem(position)).countryCode;
		Bundle b = new Bundle();
		b.putString(KEY_COUNTRY_CODE, countryCode);
		((MainActivity)getParent()).setCurrentTab(mLaunchTag, b, false);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the parent's tab history, and returning true stops the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((MainActivity)getParent()).goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see com.pelvazo.common.tabs.TabChildActivity#onTabSaveInstanceState(android.os.Bundle)
	 */
	public void onTabSaveInstanceState(Bundle pOutState) {
		// The launch tag in use is saved with the tab state.
		pOutState.putParcelable(KEY_LIST_STATE, getListView().onSaveInstanceState());
	    pOutState.putString(KEY_TAG_LAUNCH, mLaunchTag);
	}
	
	/* (non-Javadoc)
	 * @see com.pelvazo.common.tabs.TabChildActivity#onTabSaveObject()
	 */
	public Object onTabSaveObject() {
		return null;
	}
	
	/**
	 * The feed is parsed straight into mAdapter on this thread; only attaching the adapter is
	 * posted to the UI thread.
	 */
	private final Runnable listInitializer = new Runnable() {
        @Override
        public void run() {
        	InputStream is = null;
            try {
                final HttpGet get = HttpUtils.getGet(FEED_API);
                final HttpClient client = HttpUtils.getThreadSafeClient();
                final HttpGetWorker worker = new HttpGetWorker(get, null, client);
                ExecutorService service = ExecutorServiceFactory.getService();
                HttpResponse response = worker.submitAndWait(service, 30);
                is = response.getEntity().getContent();
                CountryParser parser = new CountryParser(Top50Country3.this, mAdapter);
                parser.parse(is);
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setListAdapter touches the ListView, so it runs on the UI thread.
                        setListAdapter(mAdapter);
                    }
                    
                });
            } catch (Exception e) {
                 // On failure no adapter is attached, and the cleared flag lets the next onResume
                 // try again.
                 Log.e(getString(R.string.app_name), "Error loading countries", e);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // ignore;
                    }
                }
                // The flag is cleared on success and on failure alike.
                mLoading = false;
            }
        }
   };
}
