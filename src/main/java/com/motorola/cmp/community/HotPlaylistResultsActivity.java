/*
 * Downloads the community's hot playlists as XML on a background task, turns each playlist element
 * into a HotPlaylist and lists them by name. The task is started from onResume only while the list
 * has no adapter, and is cancelled on stop or back unless it has already finished. A failed
 * download shows a network error dialog whose OK goes back. The list's scroll position travels
 * through the tab host: onTabSaveInstanceState stores it under KEY_LIST_STATE, and the next
 * download restores it once the list has its adapter.
 */
package com.motorola.cmp.community;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.UserTask;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.video.GeneralVideoResultsActivity;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.tabs.TabChildActivity;
import com.pelvazo.common.tabs.TabHostActivity;

import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Tab child that downloads and lists the community's hot playlists. Picking one opens the
 * "com_hotplst_one" tab with that playlist's videos.
 */
public class HotPlaylistResultsActivity extends ListActivity implements TabChildActivity {
	public static final String KEY_LIST_STATE = "list_state";
	private static final String C_URL_LIST = "http://lyrics.service.example/app/services/getHotPlaylistsXML";
	private HotPlaylistsDownloadTask mDownloadTask;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.list_scrollable_loading);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ActivityGroup) getParent()).setTitle(getString(R.string.hot_playlists));
		// Fetches only while the list has no adapter, so returning to the tab does not download
		// again. A saved scroll state is restored once the list is filled.
		if (getListView().getAdapter() == null) {
			// The host's most recent state for the "com_hotplst_list" tab; null when there is
			// none, and then nothing is restored.
			Bundle lBundle = ((TabHostActivity) getParent()).getMostRecentState("com_hotplst_list");
			mDownloadTask = new HotPlaylistsDownloadTask(lBundle == null ? null : lBundle.getParcelable(KEY_LIST_STATE));
			mDownloadTask.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		cancelSearch();
	}

	public boolean onKeyDown(int pKey, KeyEvent pEvent) {
		if (pKey == KeyEvent.KEYCODE_BACK) {
			cancelSearch();
			((MainActivity) getParent()).goBack();
			return true;
		}
		return super.onKeyDown(pKey, pEvent);
	}

	/**
	 * Called both from onStop and before going back, so a download still running never delivers
	 * results to a list that is being left.
	 */
	private void cancelSearch() {
		if (mDownloadTask != null && UserTask.Status.FINISHED != mDownloadTask.getStatus()) {
			mDownloadTask.cancel(true);
		}
	}

	@Override
	protected void onListItemClick(ListView pL, View pV, int pPosition, long pId) {
		// The list has no header rows, so the clicked position indexes the adapter directly.
		HotPlaylist lItem = (HotPlaylist) getListView().getAdapter().getItem(pPosition);
		Bundle lArgs = new Bundle();
		// The playlist's id and name are handed to the "com_hotplst_one" tab as its arguments.
		lArgs.putString(GeneralVideoResultsActivity.KEY_COMMUNITY_PLAYLIST_ID, lItem.Id);
		lArgs.putString(GeneralVideoResultsActivity.KEY_TITLE, lItem.Name);
		((MainActivity) getParent()).setCurrentTab("com_hotplst_one", lArgs, false);
	}

	public void onTabSaveInstanceState(Bundle pB) {
		pB.putParcelable(KEY_LIST_STATE, getListView().onSaveInstanceState());
	}

	public Object onTabSaveObject() {
		return null;
	}

	/** One playlist of the list; the row shows its name. */
	public static class HotPlaylist {
		public String Id;
		public String Name;

		@Override
		public String toString() {
			return Name;
		}
	}

	/**
	 * Its result is the list of playlists, in document order, built by parse.
	 */
	private class HotPlaylistsDownloadTask extends UserTask<Void, Integer, List<HotPlaylist>> {
		private final Parcelable mRestoreListViewState;

		public HotPlaylistsDownloadTask(Parcelable pRestoreListViewState) {
			mRestoreListViewState = pRestoreListViewState;
		}

		@Override
		protected List<HotPlaylist> doInBackground(Void... pParams) throws Exception {
			String lXML;
			try {
				URLConnection conn = new URL(C_URL_LIST).openConnection();
				// Connecting may take up to 15 seconds and each read up to 20 seconds before an
				// exception is thrown.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				lXML = StringUtilsExtended.slurp(conn.getInputStream());
			} catch (Exception lExcept) {
				// Any failure to connect or read becomes a CommunicationException naming the URL;
				// parse errors are thrown from parse unwrapped.
				throw new CommunicationException(String.format("Can not receive data from [%1$s]", C_URL_LIST), lExcept);
			}
			return parse(lXML);
		}

		/** Each <playlist> in the root <results> becomes one entry, from its playlistId and playlistName. */
		private List<HotPlaylist> parse(String pXML) throws Exception {
			final List<HotPlaylist> lResults = new ArrayList<HotPlaylist>();
			// A one-element array, so the anonymous listeners below, which can only capture final
			// locals, can still swap in a fresh entry.
			final HotPlaylist[] lEntry = { new HotPlaylist() };
			// Makes XMLReaderFactory below create the XmlPull SAX2 driver.
			System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
			RootElement lRoot = new RootElement("", "results");
			Element lPlaylist = lRoot.getChild("", "playlist");
			// Text listeners fill the current entry; a missing playlistId or playlistName leaves
			// that field null.
			lPlaylist.getChild("", "playlistId").setEndTextElementListener(new EndTextElementListener() {
				public void end(String pBody) {
					lEntry[0].Id = pBody;
				}
			});
			lPlaylist.getChild("", "playlistName").setEndTextElementListener(new EndTextElementListener() {
				public void end(String pBody) {
					lEntry[0].Name = pBody;
				}
			});
			// At each closing playlist tag the filled entry is added and a new one started, so
			// every playlist gets its own object.
			lPlaylist.setEndElementListener(new EndElementListener() {
				public void end() {
					lResults.add(lEntry[0]);
					lEntry[0] = new HotPlaylist();
				}
			});
			XMLReader lReader = XMLReaderFactory.createXMLReader();
			lReader.setContentHandler(lRoot.getContentHandler());
			lReader.parse(new InputSource(new StringReader(pXML)));
			return lResults;
		}

		protected void onError(Throwable pE, Void... pParams) {
			super.onError(pE, pParams);
			Log.e(getString(R.string.app_name), pE.toString());
			MessageDialog.showOk(new NetworkErrorDialog(HotPlaylistResultsActivity.this), null, new Runnable() {
				public void run() {
					((MainActivity) getParent()).goBack();
				}
			});
		}

		protected void onResults(List<HotPlaylist> pResult) {
			super.onResults(pResult);
			// Rows show HotPlaylist.toString(), which is the playlist's name.
			setListAdapter(new ArrayAdapter<HotPlaylist>(HotPlaylistResultsActivity.this, R.layout.list_item, R.id.text1, pResult));
			// With no playlist the loading view gives way to the "no results" line.
			if (pResult.isEmpty()) {
				findViewById(R.id.text_no_results).setVisibility(View.VISIBLE);
				getListView().getEmptyView().setVisibility(View.GONE);
			}
			// Restored only after setListAdapter, so the saved position applies to the filled
			// list.
			if (mRestoreListViewState != null) {
				getListView().onRestoreInstanceState(mRestoreListViewState);
			}
		}
	}
}
