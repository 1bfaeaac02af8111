/*
 * Shows the radio tab's top-level list: FM radio, plus a second entry whose string id comes from
 * AppConfigSettings.shoutcastId() when Shoutcast is supported. The array from getMenuItems() both
 * builds the rows and maps a clicked position back to its string id, so the two uses must stay in
 * step. FM starts either an internal player or an external intent depending on FM_TYPE. The
 * Shoutcast entry either starts an external radio intent or, after the data-mode warning, switches
 * the parent MainActivity to the "radio_sc" tab.
 */
package com.motorola.cmp.radio;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.IconifiedListAdapter;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FMType;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.dialog.DataModeWarningDialog;
import com.motorola.cmp.player.FMPlayerActivity;

public class RadioHomeActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		((ActivityGroup) getParent()).setTitle(getString(R.string.radio));
		IconifiedListAdapter adapter = new IconifiedListAdapter(this);
		// getMenuItems() builds a fresh array on each call; entries whose id is 0 get no row.
		for (int i = 0; i < getMenuItems().length; i++) {
			if (getMenuItems()[i] != 0) {
				adapter.addItem(new IconifiedListAdapter.ListItem(null,
						getString(getMenuItems()[i])));
			}
		}
		setListAdapter(adapter);
		FlurryAgent.onEvent("Radio Tab");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes the same array built in onCreate; with Shoutcast supported, position 1
		// is shoutcastId(), which is handled only if it equals R.string.i_radio or
		// R.string.sc_radio, otherwise the click does nothing.
		switch (getMenuItems()[position]) {
		case R.string.fm_radio:
			launchFM();
			break;
		case R.string.i_radio:
		case R.string.sc_radio:
			// A non-null result is read as a pair: index 0 is the intent action and index 1 is
			// parsed as the intent's data URI.
			final String[] radioLaunchComponents = AppConfigSettings.replaceShoutcastWithExternalRadio();			
			if (radioLaunchComponents != null) {
				Intent toSend = new Intent(radioLaunchComponents[0], Uri.parse(radioLaunchComponents[1]));
				startActivity(toSend);
			} else {
				// The runnable runs only if the warning dialog lets it proceed; it switches the
				// parent tab host to the in-app Shoutcast tab.
				DataModeWarningDialog.showWarningIfNeeded(this, new Runnable() {
					@Override
					public void run() {
						((MainActivity)getParent()).setCurrentTab("radio_sc");
					}
				});
		}
			break;
		}
	}

	private int[] getMenuItems() {
		return (AppConfigSettings.supportsShoutcast()) ? new int[] {
				R.string.fm_radio, AppConfigSettings.shoutcastId() }
				: new int[] { R.string.fm_radio };
	}

	/**
	 * Any FM_TYPE other than INTERNAL_FM or EXTERNAL_FM throws, so a bad configuration fails
	 * loudly instead of silently doing nothing.
	 */
	private void launchFM() {
		Intent i = null;		
 		if (AppConfigSettings.FM_TYPE == FMType.INTERNAL_FM) {
			i = new Intent(this, FMPlayerActivity.class);
		} else if (AppConfigSettings.FM_TYPE == FMType.EXTERNAL_FM) {
			i = AppConfigSettings.getExternalFMIntent(this);
		} else {
			throw new RuntimeException("FM misconfigured");
		}
		startActivity(i);
	}
}
