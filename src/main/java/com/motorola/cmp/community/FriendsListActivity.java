package com.motorola.cmp.community;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.FriendsListAdapter;
import com.motorola.cmp.common.User;
import com.motorola.cmp.common.UserTask;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.pelvazo.common.Log;
import com.pelvazo.common.community.Friend;
import com.pelvazo.common.tabs.TabChildActivity;

/**
 * Tab child that lists the user's friends: avatar, handle, and a mark while a friend is playing
 * music. A user who is not signed in is asked for by the temporary id the community knows.
 */
public class FriendsListActivity extends ListActivity implements TabChildActivity {
	private FriendsDownloadTask mDownloadTask;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.list_scrollable_loading);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ActivityGroup) getParent()).setTitle(getString(R.string.pelvazo_community));
		if (getListView().getAdapter() == null) {
			mDownloadTask = new FriendsDownloadTask();
			mDownloadTask.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mDownloadTask != null && UserTask.Status.FINISHED != mDownloadTask.getStatus()) {
			mDownloadTask.cancel(true);
		}
	}

	public boolean onKeyDown(int pKey, KeyEvent pEvent) {
		if (pKey == KeyEvent.KEYCODE_BACK) {
			((MainActivity) getParent()).goBack();
			return true;
		}
		return super.onKeyDown(pKey, pEvent);
	}

	public void onTabSaveInstanceState(Bundle pB) {
		// nothing to keep: the list is fetched again when the tab comes back
	}

	public Object onTabSaveObject() {
		return null;
	}

	private class FriendsDownloadTask extends UserTask<Void, Integer, Friend[]> {

		@Override
		protected Friend[] doInBackground(Void... pParams) throws Exception {
			User lUser = User.getInstance(FriendsListActivity.this);
			return new FriendListParser().getFriends(lUser.isVerified ? lUser.uuid : lUser.temporaryId);
		}

		protected void onError(Throwable pE, Void... pParams) {
			super.onError(pE, pParams);
			Log.e(getString(R.string.app_name), pE.toString());
			MessageDialog.showOk(new NetworkErrorDialog(FriendsListActivity.this), null, new Runnable() {
				public void run() {
					((MainActivity) getParent()).goBack();
				}
			});
		}

		protected void onResults(Friend[] pResult) {
			super.onResults(pResult);
			setListAdapter(new FriendsListAdapter(FriendsListActivity.this, pResult));
			// getFriends gives null when the user has no friends: the "no results" line shows.
			if (pResult == null) {
				findViewById(R.id.text_no_results).setVisibility(View.VISIBLE);
				getListView().getEmptyView().setVisibility(View.GONE);
			}
		}
	}
}
