package com.motorola.cmp.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Open the browser to the account upgrade page for the verified user
 */
public class UpgradeAccountActivity extends UserRequiredActivity {
	public static final String UPGRADE_URL = "http://www.music-portal.example/community-android/community-purchase?email=";
	private ProgressDialog mPd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog stays up until onUserVerification dismisses it.
		mPd = ProgressDialog.show(this, null, getString(R.string.verifying_user), true );
		mPd.show();
	}

	@Override
	public void onUserVerification(User u, boolean valid) {
		mPd.dismiss();
		// Every outcome finishes this activity; the browser opens only for a valid user with an
		// e-mail.
		if (valid) {
			String url = getURL(u);
			if (url == null)
				finish();
			else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				finish();
			}
		} else
			// failed or cancelled login
			finish();
	}

	/**
	 * Builds the upgrade URL for the user's e-mail, or null if there is none
	 */
	private String getURL(User u) {
		String url = UPGRADE_URL;
		if (StringUtilsExtended.hasChars(u.email)) {
			try {
				url += URLEncoder.encode(u.email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// A null URL makes the caller finish without opening the browser.
				url = null;
			}
		} else
			url = null;
		return url;
	}

}
