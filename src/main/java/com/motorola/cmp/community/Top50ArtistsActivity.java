/*
 * Shows the top 50 artists for a country as a numbered list inside a tab host, and downloads them
 * whenever the list has no adapter yet. onResume reads the country code and saved list state from
 * the parent TabHostActivity, then cancels any running download and starts a
 * Top50ArtistsDownloadTask. That task fetches and parses XML in the background; on success it
 * fills the list and restores its saved state, and on failure it shows a network error dialog and
 * then goes back. The back key and onStop cancel the download, and clicking an artist opens the
 * pls_top50 tab with that artist's name.
 */
package com.motorola.cmp.community;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.UserTask;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Top50ArtistsActivity extends ListActivity implements
		TabChildActivity {
	public static final String KEY_LIST_STATE = "list_state";
	private Top50ArtistsDownloadTask mDownloadTask;
	private String mCountryCode;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.list_scrollable_loading);
		registerForContextMenu(this.getListView());
		this.getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("top 50 artists");
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ActivityGroup) getParent()).setTitle(getString(R.string.top50_artists));
		initState();
	}

	/**
	 * The most recent saved tab state wins over the launch extras; with neither, nothing loads.
	 */
	private void initState() {
		Bundle lBundle = ((TabHostActivity) getParent())
				.getMostRecentState("artists_top50");
		if (lBundle == null)
			lBundle = ((TabHostActivity) getParent())
					.getExtras("artists_top50");
		if (lBundle != null)
			initState(lBundle);
	}

	private void initState(Bundle pBundle) {
		mCountryCode = pBundle.getString(Top50Country3.KEY_COUNTRY_CODE);
		// Only an empty list starts a download, so returning to a filled list keeps it. The saved
		// list state is applied after the new data arrives.
		if (this.getListView().getAdapter() == null) {
			Parcelable lState = pBundle.getParcelable(KEY_LIST_STATE);
			cancelSearch();
			beginSearch(lState);
		}
	}

	public boolean onKeyDown(int pKey, KeyEvent pEvent) {
		boolean lHandled = false;
		// Back is consumed: the download is cancelled first and then the parent navigates back.
		// Other keys get default handling.
		if (pKey == KeyEvent.KEYCODE_BACK) {
			cancelSearch();
			goBack();
			lHandled = true;
		} else {
			lHandled = super.onKeyDown(pKey, pEvent);
		}
		return lHandled;
	}

	/**
	 * Saves exactly what initState reads back: the country code and the ListView's own saved state
	 * under KEY_LIST_STATE.
	 */
	public void onTabSaveInstanceState(Bundle pB) {
		pB.putString(Top50Country3.KEY_COUNTRY_CODE, mCountryCode);
		pB.putParcelable(KEY_LIST_STATE, this.getListView()
				.onSaveInstanceState());
	}

	public Object onTabSaveObject() {
		return null;
	}

	@Override
	protected void onListItemClick(ListView pL, View pV, int pPosition, long pId) {
		// Adapter items are Top50Artist objects, so the position maps straight to one; only its
		// Name is passed on, under the key artist.
		Top50Artist lItem = (Top50Artist) this.getListView().getAdapter()
				.getItem(pPosition);
		Bundle lArgs = new Bundle();
		lArgs.putString("artist", lItem.Name);
		((MainActivity) getParent()).setCurrentTab(
				"pls_top50", lArgs, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		cancelSearch();
	}

	private void goBack() {
		((MainActivity) getParent()).goBack();
	}

	private class Top50ArtistsDownloadTask extends
			UserTask<String, Integer, Top50ArtistsResults> {

		private static final String C_URL_LIST = "http://lyrics.songdata.example/lyricsvc/services/getTop50VideoXML?days=1&country=%1$s&type=artists";

		/**
		 * Runs as the dialog's OK action, so dismissing the network error leaves this screen.
		 */
		protected Runnable runBack = new Runnable() {
			public void run() {
				goBack();
			}
		};

		private final Parcelable mRestoreListViewState;

		public Top50ArtistsDownloadTask(Parcelable pRestoreListViewState) {
			mRestoreListViewState = pRestoreListViewState;
		}

		@Override
		protected Top50ArtistsResults doInBackground(String... pParams)
				throws Exception {
			// The single task parameter, the country code, fills the country query value.
			String lUrl = String
					.format(C_URL_LIST, pParams[0]);
			String lXML;
			try {
				URL url = new URL(lUrl);
				Log.d(getString(R.string.app_name), String.format(
						"Loading top50 artists [%1$s]", lUrl));
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				lXML = StringUtilsExtended.slurp(conn.getInputStream());
			} catch (Exception lExcept) {
				// Network and parse failures carry the URL, so the message logged in onError shows
				// which request failed.
				throw new CommunicationException(String.format(
						"Can not receive data from [%1$s]", lUrl), lExcept);
			}
			Top50ArtistsResults lResults;
			try {
				lResults = new Top50ArtistsParser(new Top50ArtistsResults())
						.parse(lXML);
			} catch (Exception lExcept) {
				throw new Exception(String.format(
						"Can not parse data from [%1$s]", lUrl), lExcept);
			}
			return lResults;
		}

		protected void onError(Throwable pE, String... pParams) {
			super.onError(pE, pParams);
			Log.e(getString(R.string.app_name), pE.toString());
			MessageDialog.showOk(new NetworkErrorDialog(
					Top50ArtistsActivity.this), null, runBack);
		}

		protected void onResults(Top50ArtistsResults pResult) {
			super.onResults(pResult);
			fillList(pResult, mRestoreListViewState);
		}
	}

	private void beginSearch(Parcelable pRestoreListViewState) {
		mDownloadTask = new Top50ArtistsDownloadTask(pRestoreListViewState);
		mDownloadTask.execute(mCountryCode);
	}

	/**
	 * Does nothing when no search has started or the last one has finished; otherwise it cancels
	 * with interruption allowed.
	 */
	private void cancelSearch() {
		if (mDownloadTask != null
				&& UserTask.Status.FINISHED != mDownloadTask.getStatus()) {
			mDownloadTask.cancel(true);
		}
	}

	private void fillList(Top50ArtistsResults pResults,
			Parcelable pRestoreListViewState) {
		ListView lView = this.getListView();
		lView.setAdapter(new ArtistsResultsAdapter(this, pResults));
		if (pRestoreListViewState != null) {
			// The restore comes after setAdapter so the saved state applies to rows of the new
			// adapter.
			lView.onRestoreInstanceState(pRestoreListViewState);
		}
	}

	private class ArtistsResultsAdapter extends ArrayAdapter<Top50Artist> {

		/**
		 * Rows show a one-based rank and then the name; for example, position 0 with name Abc
		 * gives #1 Abc.
		 */
		private static final String cTemplate = "#%1$d %2$s";
		private final LayoutInflater mInflator;

		public ArtistsResultsAdapter(Context pContext,
				Top50ArtistsResults pResults) {
			super(pContext, 0, pResults.getResults());
			mInflator = (LayoutInflater) pContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int pPosition, View pConvertView,
				ViewGroup pParent) {
			View lView = pConvertView;
			// A recycled row is reused as is, and only its text is rebound.
			if (lView == null) {
				lView = mInflator.inflate(R.layout.list_item, pParent, false);
			}
			return bindView(lView, (Top50Artist) getItem(pPosition),
					pPosition + 1);
		}

		private View bindView(View pConvertView, Top50Artist pItem,
				int pPosition) {
			TextView lTx1 = (TextView) pConvertView.findViewById(R.id.text1);
			lTx1.setText(String.format(cTemplate, pPosition, pItem.Name));
			return pConvertView;
		}
	}

	public static class Top50ArtistsResults {
		private final ArrayList<Top50Artist> mResults = new ArrayList<Top50Artist>();
		protected String Host;

		public long size() {
			return mResults.size();
		}

		public List<Top50Artist> getResults() {
			return mResults;
		}

		public void add(Top50Artist pOne) {
			mResults.add(pOne);
		}
	}

	public static class Top50Artist implements Parcelable {
		public String Name;
		public float Rating;

		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match the Parcel constructor: Name first, then Rating.
		 */
		public void writeToParcel(Parcel pDest, int pFlags) {
			pDest.writeString(Name);
			pDest.writeFloat(Rating);
		}

		public Top50Artist(Parcel pIn) {
			Name = pIn.readString();
			Rating = pIn.readFloat();
		}

		public Top50Artist() {
		}

		public static final Parcelable.Creator<Top50Artist> CREATOR = new Parcelable.Creator<Top50Artist>() {
			public Top50Artist createFromParcel(Parcel pIn) {
				return new Top50Artist(pIn);
			}

			public Top50Artist[] newArray(int pSize) {
				return new Top50Artist[pSize];
			}
		};
	}

	/**
	 * Expects a results root holding nested results elements, one per artist, each with rank and
	 * searchArtist children. The host element sits directly under the root and is stored in Host.
	 */
	public class Top50ArtistsParser {
		private static final String NAMESPACE = "";
		private final Top50ArtistsResults mResults;
		private Top50Artist mResultEntry;

		/**
		 * Creates the entry lazily on the first rank or searchArtist seen inside the current inner
		 * results element.
		 */
		protected Top50Artist getEntry() {
			if (mResultEntry == null)
				mResultEntry = new Top50Artist();
			return mResultEntry;
		}

		public Top50ArtistsParser(Top50ArtistsResults pResults) {
			mResults = pResults;
		}

		public Top50ArtistsResults parse(String xmlData) throws IOException,
				SAXException {
			System
					.setProperty("org.xml.sax.driver",
							"org.xmlpull.v1.sax2.Driver");
			RootElement lRoot = new RootElement(NAMESPACE, "results");
			Element lHostTag = lRoot.getChild("mysql_host");

			Element lResultsTag = lRoot.getChild(NAMESPACE, "results");
			Element lSongTag = lResultsTag.getChild(NAMESPACE, "rank");
			Element lArtistTag = lResultsTag.getChild(NAMESPACE, "searchArtist");

			lHostTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					try {
						mResults.Host = body;
					} catch (NumberFormatException lExcept) {
						mResults.Host = "Unknown";
					}
				}
			});

			// An inner element with neither rank nor searchArtist leaves mResultEntry null, so
			// nothing is added.
			lResultsTag.setEndElementListener(new EndElementListener() {
				public void end() {
					if (mResultEntry != null)
						mResults.add(mResultEntry);
				}
			});

			// Resetting at each start makes every inner element build its own entry instead of
			// refilling one already added.
			lResultsTag.setStartElementListener(new StartElementListener() {
				public void start(Attributes pAttributes) {
					mResultEntry = null;
				}
			});

			lSongTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String pBody) {
					try {
						// A rank that is not a float, such as empty text, is stored as -1.
						getEntry().Rating = Float.parseFloat(pBody);
					} catch (Exception lExcept) {
						getEntry().Rating = -1;
					}
				}
			});

			lArtistTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String pBody) {
					getEntry().Name = pBody;
				}
			});

			// The listeners fill mResults during this single pass, and the same object is
			// returned.
			XMLReader lReader = XMLReaderFactory.createXMLReader();
			lReader.setContentHandler(lRoot.getContentHandler());
			lReader.parse(new InputSource(new StringReader(xmlData)));
			return mResults;
		}
	}
}
