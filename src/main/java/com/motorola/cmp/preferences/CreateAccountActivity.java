/*
 * Collects an email, user name and a password typed twice, checks them on the device, then sends
 * them as query parameters to an account service on a background task. The task shows a progress
 * dialog while it runs and parses the server's reply. On success it saves the lowercased email and
 * the password as login credentials and closes the screen. On failure it shows an error dialog. A
 * running task is passed to the new instance across configuration changes.
 */
package com.motorola.cmp.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.parsers.CreateAccountResultParser;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.concurrent.UserTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CreateAccountActivity extends Activity implements View.OnClickListener {
	
	/** API for creating a user account */
	private static final String API_URL = "https://accounts.example/services/addEditUserXML?";
    /**
     * Bundle key that onError uses to pass the server's failure text to onCreateDialog.
     */
    private static final String MESSAGE_KEY = "message";
    
    private EditText mEmail;
    private EditText mUserName;
    private EditText mPass1;
    private EditText mPass2;
    
    private RegistrationTask mRegistrationTask;
    /**
     * Static, so every instance of the activity shares one progress dialog reference, including an
     * instance recreated after a rotation; code that dismisses the dialog also sets the field back
     * to null.
     */
    private static ProgressDialog mProgress;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryLeaksManager.getInstance().monitorObject(this);
        
        setContentView(R.layout.create_account);
        
		// Register listener for button
		final Button create = (Button) findViewById(R.id.button_sign_up);
		create.setOnClickListener(this);
		
		mEmail  = (EditText) findViewById(R.id.edit_email);
		mUserName = (EditText) findViewById(R.id.edit_username);
		mPass1 = (EditText) findViewById(R.id.edit_password);
		mPass2 = (EditText) findViewById(R.id.edit_password_confirm);
        
		// A retained task is still bound to the destroyed instance, so it is pointed at this one;
		// otherwise its callbacks would read fields of the old activity.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof RegistrationTask) {
			mRegistrationTask = (RegistrationTask) retained;
			mRegistrationTask.setActivity(this);
		}
    }

	@Override
	public void onClick(View v) {
		// The checks run in a fixed order and stop at the first failure, so only one dialog
		// appears: an empty field, then a bad email, then mismatched passwords, then a short
		// password. Because the minimum length is 1, any non-empty text passes here.
		if (isInvalid(mEmail, 1) ||
			isInvalid(mUserName, 1) || 
			isInvalid(mPass1, 1) ||
			isInvalid(mPass2, 1)) 
		{
			showDialog(R.id.dialog_error_req_fields);
			return;
		}
		
		if (!StringUtilsExtended.isValidEmail(mEmail.getText().toString().toLowerCase())) {
			showDialog(R.id.dialog_error_invalid_email);
			return;
		}
		
		if (!mPass1.getText().toString().equals(mPass2.getText().toString())) {
			// On a mismatch both password fields are cleared, so the user must type both again.
			mPass1.setText("");
			mPass2.setText("");
			showDialog(R.id.dialog_error_pass_mismatch);
			return;
		} 
		
		// A 5-character password is rejected; a 6-character one passes.
		if (mPass1.getText().toString().length() < 6) {
			showDialog(R.id.dialog_error_pass_short);
			return;
		}
		
		submitForm();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {		
		Dialog dlg;
		// Only the registration-error case reads the bundle, so it must be shown through
		// showDialog(int, Bundle) with MESSAGE_KEY set, as onError does.
		switch(id) {
			case R.id.dialog_error_req_fields:
				dlg = showErrorDialog(getString(R.string.create_account_required_fields), id);
				break;
			case R.id.dialog_error_invalid_email:
				dlg = showErrorDialog(getString(R.string.create_account_invalid_email), id);
				break;
			case R.id.dialog_error_pass_mismatch:
				dlg = showErrorDialog(getString(R.string.create_account_password_mismatch), id);
				break;
			case R.id.dialog_error_pass_short:
				dlg = showErrorDialog(getString(R.string.create_account_password_short), id);
				break;
			case R.id.dialog_registration_error:
				String message = bundle.getString(MESSAGE_KEY);
				dlg = showErrorDialog(message, id);
				break;
			case R.id.dialog_communication_error:
				dlg = showErrorDialog(getString(R.string.communications_error), id);
				break;
			default:
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	
	@SuppressWarnings("deprecation")
	private AlertDialog showErrorDialog(String error, final int dialogId) {
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(error)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { removeDialog(dialogId); }
			})
			.show();
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { 
				removeDialog(dialogId); 
			}
		});
		
		return dlg;
	}
	
	
	private void submitForm() {
		// send request to server
		String api = API_URL;
		// The email is lowercased here and in onResults, so the saved login matches what the
		// server received.
		api = StringUtilsExtended.appendQueryString(api, "email", mEmail.getText().toString().toLowerCase());
		api = StringUtilsExtended.appendQueryString(api, "handle", mUserName.getText().toString());
		api = StringUtilsExtended.appendQueryString(api, "pass", mPass1.getText().toString());
		
		Log.d("AppLog", "Registering user: " + mUserName.getText().toString());
		
		String api_final = new String(api);
		mRegistrationTask = new RegistrationTask(this);
		mRegistrationTask.execute(api_final);
	}
	
	/**
	 * Asynchronous task that lets us do network operations on
	 * a separate thread.
	 */
	private class RegistrationTask extends UserTask<String, Void, Void> {
		private CreateAccountActivity mActivity;
		
		private RegistrationTask(CreateAccountActivity mActivity) {
			this.mActivity = mActivity;
		}
		
		public void setActivity(CreateAccountActivity activity) {
			this.mActivity = activity;
		}
		
		@Override
		protected Void doInBackground(String... params) throws Exception {
			URL url = new URL(params[0]);
    		URLConnection c = url.openConnection();
    		c.setReadTimeout(15000);
            c.setConnectTimeout(10000);

			CreateAccountResultParser response = new CreateAccountResultParser();
			InputStream in = c.getInputStream();
			try {
				if (!response.parse(in))  {
					throw new RegistrationFailedException(response.getResponseMessage());
				}
			} finally {
				// The stream is closed whether parsing succeeds or throws.
				in.close();
			}
			
			return null;
		}
		
    	@Override
		protected void onResults(Void nothing) {
			// Does nothing once the activity is finishing. Otherwise it saves the credentials with
			// commit and then closes the screen.
			if (!mActivity.isFinishing()) {
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
				SharedPreferences.Editor e = mActivity.getSharedPreferences(MainPreferencesActivity.PREFS_NAME, 0).edit();
				e.putString(MainPreferencesActivity.PREFS_WIKI_USERNAME, mActivity.mEmail.getText().toString().toLowerCase());
				e.putString(MainPreferencesActivity.PREFS_WIKI_PASSWORD, mActivity.mPass1.getText().toString());
				e.commit();
				mActivity.finish();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = ProgressDialog.show(CreateAccountActivity.this, null, getString(R.string.registering));
		}

		@Override
		protected void onError(Throwable e, String... params) {
			Log.e("AppLog", "caught an exception", e);
			if (!isFinishing()) {
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
				// A server rejection shows the generic registration text followed by the server's
				// message. Any other exception, such as a timeout, gets the communication error.
				if (e instanceof RegistrationFailedException) {
					Bundle bundle = new Bundle();
					bundle.putString(MESSAGE_KEY, getString(R.string.registration_error) + " " +  e.getMessage());
					mActivity.showDialog(R.id.dialog_registration_error, bundle);
				} else {
					mActivity.showDialog(R.id.dialog_communication_error);
				}
			}
		}
    }
    
    /**
     * True when the field is missing, has no text, or its text is shorter than min_len characters.
     */
    private boolean isInvalid(EditText txt, int min_len) {
    	if (txt == null) return true;
    	if (txt.getText() == null) return true;
    	if (txt.getText().toString() == null) return true;
    	return txt.getText().toString().length() < min_len;
    }
    
	private class RegistrationFailedException extends Exception {
		private static final long serialVersionUID = 2409349882731848402L;
		
		RegistrationFailedException(String message) {
            super(message);
        }
    }
	
	/**
	 *  Retains the running registration task across configuration changes
	 */
    @Override
    public Object onRetainNonConfigurationInstance() {
		// Only an unfinished task is handed on; after a finished one, the new instance starts with
		// no task.
		if (mRegistrationTask != null && mRegistrationTask.getStatus() != UserTask.Status.FINISHED) {
			return mRegistrationTask;
		} 
    	
		return null;
	}
    
    /**
     *  Activity Lifecycle
     */
    
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onEvent("pelvazo account setup");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The dialog is dismissed on every pause. The task is cancelled only when the activity is
    	// really finishing, not on a configuration change, where it is retained instead.
    	if (mProgress != null) mProgress.dismiss();
    	if (isFinishing()) {
			if (mRegistrationTask != null) {
				mRegistrationTask.cancel(true);
				mRegistrationTask = null;
			}
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (mRegistrationTask != null && mRegistrationTask.getStatus() != UserTask.Status.FINISHED) { 
    		if (mProgress != null) {
    			mProgress = ProgressDialog.show(this, null, getString(R.string.registering));
    		}
    	}
    }

}
