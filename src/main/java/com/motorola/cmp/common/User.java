package com.motorola.cmp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.motorola.cmp.R;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * User class represents user account information.
 * The credentials are loaded from the shared preferences and verified against the web service.
 */
public class User {
	/** URL to the webservice for verifying user information */
	private static final String WIKI_USERNAME_CHECK_URL = "https://lyrics.example/app/services/appVerifyUserXML";

	private static final String URL_GEN_TEMPORARY_USER_ID = "http://lyrics.example/app/services/getNewUniqueUserId";

	/** The user's email address */
	public String email;
	/** The user's password */
	public String password;
	/** The user's UUID */
	public String uuid;
	/** The user's temporary ID */
	public String temporaryId;
	
	
	/** Whether the user's details are verified. */
	public boolean isVerified;
	public int verificationStatus;
	public static final int STATUS_VERIFIED = 1;
	public static final int STATUS_MISSING_CREDENTIALS = 2;
	public static final int STATUS_INVALID_CREDENTIALS = 3;
	public static final int STATUS_VERIFYING = 4;
	public static final int STATUS_COMMUNICATIONS_ERROR = 5;
	
	
	private static User mInstance = null;
	static private Object mLock = new Object(); //Access to mInstance is safely synchronized

	
	/** Always use getInstance() ! */
	private User() {
		// only called by our getInstance() function
	}

	public static User getInstance(Context ctx) {
		if ( mInstance == null ) {
			synchronized (mLock) {
				if (mInstance == null) {
					mInstance = new User();
				}
			}
		}
		mInstance.initUser(ctx);
		return mInstance;
	}
	
	public void invalidateCredentials(Context ctx) {
		initUser(ctx);
	}
	
	
	private synchronized void initUser(Context ctx) {
		verifyCurrentUserInfo(ctx);
		if ( verificationStatus == STATUS_VERIFIED ) {
			SharedPreferences settings = ctx.getSharedPreferences("PelvaZoPrefsFile", 0);
			//User name and password both included
			email = settings.getString("wikiuser", "");
			password = settings.getString("wikipass", "");
			isVerified = true;
			
			//We're authorized, comes from ctx, don't need to store
			temporaryId = "";
		}
		else {
			email = "";
			password = "";
			isVerified = false;
				
			//We must create new temporaryId and commit to settings since they're not authorized
			ensureTemporaryId(ctx);
		
		}
	}
	
	
	/** Loads the user data (including verification) and stores it in the instance */
	private void verifyCurrentUserInfo(Context ctx) {
		//Load current info from settings
		SharedPreferences sPrefs = ctx.getSharedPreferences("PelvaZoPrefsFile", 0);
		String strUser = sPrefs.getString("wikiuser", "");
		String strPass = sPrefs.getString("wikipass", "");
		
		//Check if we're already verified
		if ( (!strUser.equals(email)) || (!strPass.equals(password)) || (!isVerified) ) {
			verificationStatus = STATUS_VERIFYING;
			if ((strUser == null) || (strUser.trim().length() <= 0) || (strPass == null) || (strPass.trim().length() <= 0) ) {
				verificationStatus = STATUS_MISSING_CREDENTIALS;
				isVerified = false;
			}
			else {
				try {
					if (verifyUser(ctx, strUser, strPass) == true) {
						verificationStatus = STATUS_VERIFIED;
						isVerified = true;
					}
					else {
						verificationStatus = STATUS_INVALID_CREDENTIALS;
						isVerified = false;
					}
				} catch (CommunicationException ce) {
					verificationStatus = STATUS_COMMUNICATIONS_ERROR;
					isVerified = false;
				}	
			}
		}			
	}
	
	private void ensureTemporaryId(Context ctx) {
		

		String strURL = URL_GEN_TEMPORARY_USER_ID;
		
		//Grab from persist settings?
		SharedPreferences settings = ctx.getSharedPreferences("PelvaZoPrefsFile", 0);
	    String strTempId = settings.getString("tempuserid", "");
		if ((strTempId != null) && (strTempId.trim().length() > 0)){
			temporaryId = strTempId;
		}
		else { //We have to create a temporaryId, call the web service
			Log.v(ctx.getString(R.string.app_name), "Generating a new Unique User Id (Temporary) URL:" + strURL);
			try {
				String sourceHTML = "";
				
				URL url = new URL(strURL);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(url.openStream()));
				try {
					String inputLine;
					while ((inputLine = in.readLine()) != null)
						sourceHTML = sourceHTML + inputLine;
				} finally {
					in.close();
				}
				if (!sourceHTML.startsWith("twtemp~"))
					throw new CommunicationException();
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("tempuserid", sourceHTML);
				editor.commit();
				temporaryId = sourceHTML;
			}
			catch (Exception e) {
				//Something went wrong with the temp user info; temporaryId stays unchanged and we continue
			}
		}
	}
	
	private boolean verifyUser(Context ctx, String user_email, String user_password) throws CommunicationException {
		boolean bSuccess = false;
		try {
			
			if (StringUtilsExtended.isValidEmail(user_email))
			{
		
				String strURL = WIKI_USERNAME_CHECK_URL;
				
				String deviceId = 
					((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	
				Log.v(ctx.getString(R.string.app_name), "Checking username: URL:" + strURL);
				URL url = new URL(strURL);
				
				
				URLConnection urlConn = url.openConnection();		
				urlConn.setConnectTimeout(10000); //10 seconds
				urlConn.setReadTimeout(15000); //15 seconds
				
				urlConn.setDoInput(true); // yes, we want input 
				urlConn.setDoOutput(true); // yes, we want output
				urlConn.setUseCaches(false);

				// Send POST parameters
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				DataOutputStream printout = new DataOutputStream(urlConn
						.getOutputStream());
				String content = "email=" +
						URLEncoder.encode(user_email, "UTF-8")	+
						"&password=" +
						URLEncoder.encode(user_password, "UTF-8")	+
						"&phone_uid=" +
						URLEncoder.encode(deviceId != null ? deviceId : "", "UTF-8");
						
				printout.writeBytes(content);
				printout.flush();
				printout.close();				
				
				// Read results as XML
				String result = StringUtilsExtended.slurp(urlConn.getInputStream()); 

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				
				xpp.setInput( new StringReader ( result ) );
				if (xpp.nextTag() == XmlPullParser.START_TAG)
				{
					bSuccess = xpp.getAttributeValue("", "success").equalsIgnoreCase("true");
					String uuid_attr = xpp.getAttributeValue("", "uuid");
					if (bSuccess && uuid_attr != null && uuid_attr.length() > 0) {
						this.uuid = uuid_attr;
	
					} else {
						bSuccess = false;
					}
				}
			}
			
		} catch (Exception e) {
			Log.e("LyricsApp", "Could not verify user", e);
			throw new CommunicationException();
		}
		return bSuccess;

	}

	public String getUsername() {
		return (StringUtilsExtended.hasChars(email) ? email : temporaryId);
	}

}
