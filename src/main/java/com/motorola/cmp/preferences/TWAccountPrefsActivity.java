/*
 * Shows the Twitter account preference screen, stored in the "PelvaZoPrefsFile" preferences, and
 * keeps it in step with the current user. onCreate loads the user on a background thread into a
 * shared field. While the activity is resumed, a Handler runnable polls that user every 500 ms to
 * enable or disable the account-creation entry. Changing the "wikiuser" preference, or returning
 * from CreateAccountActivity, starts a thread that has the user invalidate its credentials.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.motorola.cmp.R;
import com.motorola.cmp.common.User;

public class TWAccountPrefsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * detect the return from account creation.
     */
    private static final int REQUEST_NEW_ACCOUNT = 1;

    /**
     * Written by the loader thread and read on the UI thread and on invalidation threads, so it is
     * volatile; it stays null until the load finishes.
     */
    private volatile User mUser;

    private AccountDialogPreference mUserPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPreferenceManager().setSharedPreferencesName("PelvaZoPrefsFile");
        addPreferencesFromResource(R.xml.preferences_tw_accnt);

        // load the user off the UI thread
        new Thread() {
            public void run() {
                super.run();
                mUser = User.getInstance(TWAccountPrefsActivity.this);
            }

        }.start();
        mUserPref = (AccountDialogPreference) getPreferenceScreen().findPreference("wikiuser");
        mUserPref.setOnPreferenceChangeListener(this);
    }

    private final Handler mHandler = new Handler();

    private static final int STATUS_UPDATE_DELAY = 500;

    /**
     * Reposts itself at its end, so once started in onResume it repeats every STATUS_UPDATE_DELAY
     * ms until onPause removes it.
     */
    private Runnable mInvalidateUIRunnable = new Runnable() {
        public void run() {

            if (mUser != null && mUserPref != null) {
                // A verificationStatus of 1 disables "create_account"; any other value enables it.
                boolean enable = mUser.verificationStatus != 1;
                getPreferenceScreen().findPreference("create_account").setEnabled(enable);
                mUserPref.setUserStatus(mUser.verificationStatus);
            } else {
                // While the user is still loading, account creation stays available.
                getPreferenceScreen().findPreference("create_account").setEnabled(true);
            }

            mHandler.postDelayed(mInvalidateUIRunnable, STATUS_UPDATE_DELAY);

        }

    };

    @Override
    protected void onResume() {

        super.onResume();

        // periodically refresh the UI with the user's verification status
        mHandler.postDelayed(mInvalidateUIRunnable, STATUS_UPDATE_DELAY);

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Ends the polling loop; without this the runnable would keep reposting itself and
        // touching the screen while paused.
        mHandler.removeCallbacks(mInvalidateUIRunnable);

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        
        final String key = preference.getKey();
        if (key != null) {
            if (key.equals("create_account")) {
                Intent i = new Intent(this, CreateAccountActivity.class);
                startActivityForResult(i, REQUEST_NEW_ACCOUNT);
            }
        }

        // Still delegates, so the default click handling runs for every preference, including
        // "create_account".
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Tells the mUser object to invalidate its credentials.
     */
    private Runnable mInvalidateUserRunnable = new Runnable() {
        @Override
        public void run() {

            // brief pause before invalidating
            if (mUser != null) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // ignore
                }

                mUser.invalidateCredentials(TWAccountPrefsActivity.this);
            }

        }

    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Returning true accepts the new value; credential invalidation runs on its own thread,
        // off the UI thread.
        new Thread(mInvalidateUserRunnable).start();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_NEW_ACCOUNT) {

            // Skipped when the user has not loaded yet.
            if (mUser != null) {
                new Thread(mInvalidateUserRunnable).start();
            }

        }
    }

    public static Intent getAcctScreenIntent(Context ctx) {
        Intent i = new Intent(ctx, TWAccountPrefsActivity.class);
        return i;
    }

}
