/*
 * Base screen that loads the current user on a background thread and, once a user is available,
 * tells subclasses through onUserVerification whether that user is verified. onPostCreate starts
 * the thread and the first check by a main-thread handler. The handler reschedules itself every
 * 500 ms until mUser is set, then either reports success or shows a dialog chosen by
 * verificationStatus. Those dialogs let the user accept failure or open the account settings
 * screen, and returning from that screen triggers a report from onActivityResult.
 */
package com.motorola.cmp.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.User;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.preferences.TWAccountPrefsActivity;
import com.pelvazo.common.MemoryLeaksManager;

/**
 * An activity subclass that ensures that the current user has been logged in and/or verified
 * and provides helper behaviors when the user isn't verified.
 */
public abstract class UserRequiredActivity extends Activity {
	/**
	 * Milliseconds between handler checks of mUser.
	 */
	private static final int USER_POLL_DELAY = 500;
	
	private static final int REQ_CREDENTIALS = 342457;
	private static final int REQ_ERROR = 453238;
	/**
	 * Request code matched in onActivityResult for the account settings screen.
	 */
	private static final int REQ_PREF_SCREEN = 453239;
	
	/**
	 * Written by the background thread and read by the handler on the main thread; volatile makes
	 * the write visible to the polling handler.
	 */
	protected volatile User mUser;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		MemoryLeaksManager.getInstance().monitorObject(this);
		
		Thread t = new Thread() {
			public void run() {
				super.run();
				mUser = User.getInstance(UserRequiredActivity.this);
			}
		};
		t.start();
		
		// Starts polling at once; if the thread has not yet set mUser, the handler schedules
		// another check.
		mWaitForLogin.sendEmptyMessage(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending checks so the handler stops calling into a destroyed activity.
		mWaitForLogin.removeMessages(0);
	}	
	
	private final Handler mWaitForLogin = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (mUser == null) {
				mWaitForLogin.sendEmptyMessageDelayed(0, USER_POLL_DELAY);
			} else if (mUser.isVerified) {
				onUserVerification(mUser, true);
			} else {
				// Dialog callback
				Runnable lRunAfterVerifyF = new Runnable() {
					public void run() {
						onUserVerification(mUser, false);
					}
				};
				Runnable lRunAcctScreen = new Runnable() {
					public void run() {
						startActivityForResult(TWAccountPrefsActivity.getAcctScreenIntent(UserRequiredActivity.this), REQ_PREF_SCREEN);								
					}
				};
				
				// Handle verification failures
				if (mUser.verificationStatus == 2) {
					// Statuses 2 and 3 offer the account screen or a failure report and differ
					// only in their message. Status 5 shows a network error where both callbacks
					// report failure. Status 4 keeps polling. Any other unverified status reports
					// nothing.
					MessageDialog.showYesNo(new ErrorDialog(UserRequiredActivity.this), 
							getString(R.string.login_required), lRunAcctScreen, lRunAfterVerifyF);
				} else if (mUser.verificationStatus == 5) {
					MessageDialog.showOk(new NetworkErrorDialog(UserRequiredActivity.this), null, lRunAfterVerifyF, lRunAfterVerifyF);
				} else if (mUser.verificationStatus == 3) {
					MessageDialog.showYesNo(new ErrorDialog(UserRequiredActivity.this),
							getString(R.string.login_failed), lRunAcctScreen, lRunAfterVerifyF);
				} else if (mUser.verificationStatus == 4) {
					mWaitForLogin.sendEmptyMessageDelayed(0, USER_POLL_DELAY);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every return from the account screen produces a report; mUser is not reloaded, so the
		// result reflects the object already held, and a null mUser reports failure.
		if (requestCode == REQ_PREF_SCREEN) {
			if (mUser != null && mUser.isVerified)
				onUserVerification(mUser, true);
			else
				onUserVerification(mUser, false);
		}
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	
        // Required method to start new FlurryAgent session
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));  	
    }
	
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    }
	
	/**
	 * Called on the main thread; u is null only when the account screen returns before any user
	 * was loaded.
	 */
	public abstract void onUserVerification(User u, boolean isVerified);
}
