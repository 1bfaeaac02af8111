/*
 * Presents a partner-merchant login form and reports the outcome to the calling activity through
 * setResult. The submit listener shows a progress dialog and runs the blocking
 * MerchantSession.authenticate call on a new thread. Results come back to the UI thread through
 * dismissProgressDialog and showLoginError; success sets RESULT_OK and finishes, and cancel sets
 * RESULT_CANCELED. The session is created in onCreate and decides the logo and whether the login
 * field asks for an email or a username. Typed text survives activity recreation through the
 * saved-state bundle, and an analytics session runs from onStart to onStop.
 */
package com.motorola.cmp.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.partner.store.MerchantSession;

public class PartnerLoginActivity extends Activity {

    /**
     * These keys are shared by onSaveInstanceState and the restore step in onCreate, so changing
     * one without the other loses the restored text.
     */
    private final String KEY_LOGIN = "login";
    private final String KEY_PASSWORD = "password";

    private ProgressDialog mProgressDialog;
    private EditText mLogin;
    private EditText mPassword;
    private ImageView mPartnerLogoView;
    private Button mSubmitButton;
    private Button mCancelButton;
    /**
     * Created once per activity instance in onCreate and then read by the submit worker thread for
     * every attempt.
     */
    private MerchantSession mMerchantSession;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryLeaksManager.getInstance().monitorObject(this);
        
        // Initialize layout
        setContentView(R.layout.partner_login);
        setTitle(R.string.store_login);

        // Initialize controls
        mLogin = (EditText)findViewById(R.id.username);
        mPassword = (EditText)findViewById(R.id.password);
        mPartnerLogoView = (ImageView)findViewById(R.id.partner_logo);
        mSubmitButton = (Button)findViewById(R.id.submit);
        mCancelButton = (Button)findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(cancelListener);
        mSubmitButton.setOnClickListener(submitListener);

        // One dialog is reused for every submit, and onDestroy dismisses it if it is still
        // showing.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.please_wait);

        // This handles the case when the system needs to kill the app for some reasons
        // and we got interrupted. Restore the fields.
        if (savedInstanceState != null) {
            mLogin.setText(savedInstanceState.getString(KEY_LOGIN));
            mPassword.setText(savedInstanceState.getString(KEY_PASSWORD));
        }

        // The session must exist before the logo and label lines below, because both read from it.
        mMerchantSession = AppConfigSettings.getNewMerchantSession(this);

        // Set the partner logo
        mPartnerLogoView.setImageDrawable(mMerchantSession.getBrandLogoDrawable());

        // Adjust login title based on merchant if not using email.
        if (!mMerchantSession.loginWithEmail()) {
            ((TextView)findViewById(R.id.username_label)).setText(R.string.username_label);
            mLogin.setHint(R.string.username);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Both fields are stored as plain strings so that onCreate can put them back after the
        // activity is recreated.
        outState.putString(KEY_LOGIN, mLogin.getText().toString());
        outState.putString(KEY_PASSWORD, mPassword.getText().toString());
    }

    /**
     * Each click starts its own worker thread, and nothing here disables the button while a
     * request is running.
     */
    private final View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mProgressDialog.setMessage(getString(R.string.authenticating));
            mProgressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Synchronous login, run off the UI thread
                        boolean rv = mMerchantSession.authenticate(PartnerLoginActivity.this,
                                mLogin.getText().toString(),
                                mPassword.getText().toString(),
                                true);

                        // The dismissal is posted before either branch, so the dialog comes down
                        // on success and on rejection alike; the catch block does the same for
                        // network failures.
                        dismissProgressDialog();

                        // A false return means the credentials were refused and the user stays on
                        // the form, while a CommunicationException is only logged and shows no
                        // message.
                        if (rv) {
                            // Success!
                            setResult(RESULT_OK);
                            finish();
                        }
                        else {
                            showLoginError();
                        }
                    }
                    catch (CommunicationException ce) {
                        Log.e(getString(R.string.app_name), "Error logging in to partner merchant", ce);
                        dismissProgressDialog();
                    }
                }
            }).start();            
        }
    };

    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(RESULT_CANCELED);
            finish();            
        }
    };
    
    /**
     * Worker threads call this, so the dismissal is posted to the UI thread; the null and
     * isShowing checks make a repeat call a no-op.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) { 
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posted to the UI thread because it is reached from the authentication thread; the form stays
     * open so the user can retry.
     */
    private void showLoginError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog.showOk(new ErrorDialog(PartnerLoginActivity.this),
                        getString(R.string.login_partner_failed));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session keyed by the flurry_api_key resource string; onStop closes
        // it with onEndSession.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }    

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive its window, for
        // example when the activity is torn down mid-login.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
