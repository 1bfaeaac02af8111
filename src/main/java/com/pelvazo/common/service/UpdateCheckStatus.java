package com.pelvazo.common.service;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the latest version, the mandatory flag and the update URL. The same three fields travel
 * through JSON, preferences and Parcel.
 */
public final class UpdateCheckStatus implements Parcelable, Serializable
{
	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 3903895131935390374L;

	private String mLatestVersion = null;
	private boolean mMandatoryFlag = false;
	private String mUpdateUrl = null;
	
	private static final String PREF_KEY_VERSION = "UPDATE_CHECK_PREF_KEY_VERSION";
	private static final String PREF_KEY_MANDATORY_FLAG = "UPDATE_CHECK_PREF_KEY_MANDATORY_FLAG";
	private static final String PREF_KEY_UPDATE_URL = "UPDATE_CHECK_PREF_KEY_UPDATE_URL";
	
	private UpdateCheckStatus()
	{
		super();
	}
	
	/**
	 * Creates an UpdateCheckStatus from a JSON source
	 * @param jsonString the JSON source as string
	 * @return the resulted status or null on failure
	 */
	public static UpdateCheckStatus createFromJSON(String jsonString)
	{
		UpdateCheckStatus status = new UpdateCheckStatus();
		if (!status.readFromJSON(jsonString))
		{
			return null;
		}
		
		return status;
	}
	
	/**
	 * Reads data from a JSON source
	 * @param jsonString the JSON source as string
	 * @return true on success
	 */
	public boolean readFromJSON(String jsonString)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(jsonString);
			// Expects {"result":{"latest":..,"mandatory":..,"upgrade_url":..}}. A missing key or
			// wrong type returns false, and fields assigned before the failing key keep their new
			// values.
			JSONObject result = jsonObj.getJSONObject("result");
			
			mLatestVersion = result.getString("latest");
			mMandatoryFlag = result.getBoolean("mandatory");
			mUpdateUrl = result.getString("upgrade_url");
			
			return true;
		}
		catch (JSONException e)
		{}
		
		return false;
	}
	
	/**
	 * Creates a new UpdateCheckStatus from a source shared preferences object
	 * @param prefs the preferences source
	 */
	public static UpdateCheckStatus createFromSharedPreferences(SharedPreferences prefs)
	{
		UpdateCheckStatus status = new UpdateCheckStatus();
		if (!status.readFromSharedPreferences(prefs))
		{
			return null;
		}
		
		return status;
	}

	/**
	 * Loads the update check status from a source preference object
	 * @param prefs the preference source
	 * @return true if successfully loaded
	 */
	public boolean readFromSharedPreferences(SharedPreferences prefs)
	{
		// All three keys must be present; a partial set counts as no stored status.
		if (!prefs.contains(PREF_KEY_VERSION) || !prefs.contains(PREF_KEY_MANDATORY_FLAG) || !prefs.contains(PREF_KEY_UPDATE_URL))
		{
			return false;
		}
		
		mLatestVersion = prefs.getString(PREF_KEY_VERSION, null);
		mMandatoryFlag = prefs.getBoolean(PREF_KEY_MANDATORY_FLAG, false);
		mUpdateUrl = prefs.getString(PREF_KEY_UPDATE_URL, null);
		
		return true;
	}

	/**
	 * Writes the update check status to a target preference object
	 * @param prefs the preference target
	 * @return true if successfully written
	 */
	public boolean writeToPreferences(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_VERSION, mLatestVersion);
		editor.putBoolean(PREF_KEY_MANDATORY_FLAG, mMandatoryFlag);
		editor.putString(PREF_KEY_UPDATE_URL, mUpdateUrl);
		
		// commit writes synchronously and returns false if storing failed.
		return editor.commit();
	}

	public String getLatestVersion()
	{
		return mLatestVersion;
	}
	
	public boolean getMandatoryFlag()
	{
		return mMandatoryFlag;
	}
	
	public String getUpdateUrl()
	{
		return mUpdateUrl;
	}
	
	public Uri getUpdateUri()
	{
		try
		{
			// A null or blank URL yields null rather than an empty Uri.
			return (null == mUpdateUrl || mUpdateUrl.trim().length() <= 0) ? null : Uri.parse(mUpdateUrl);
		}
		catch (Exception e)
		{
			Log.e("SlotRadio", "UpdateCheckStatus: Failed to parse update URL: " + mUpdateUrl, e);
		}
		
		return null;
	}

	public boolean isUpdateRequired(String applicationVersion)
	{
		try
		{
			// Versions compare as decimals: "2.1" > "2.05" is true, but "1.10" parses to 1.1 and
			// is not above "1.9". A null or non-numeric version gives false.
			return Double.valueOf(mLatestVersion) > Double.valueOf(applicationVersion);
		}
		catch (Exception e)
		{
			Log.e("SlotRadio", "UpdateCheckStatus: Failed to parse application versions: "
					+ applicationVersion + ", " + mLatestVersion, e);
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return "UpdateCheckStatus [" + mLatestVersion + ", " + mMandatoryFlag + ", " + mUpdateUrl + "]";
	}

	// Parcelable
	/** {@inheritDoc} */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mLatestVersion);
		// The flag is stored as one byte and read back as nonzero means true. The field order must
		// match the Parcel constructor.
		dest.writeByte(mMandatoryFlag ? (byte)0x1 : (byte)0x0);
		dest.writeString(mUpdateUrl);
	}
	
    public static final Parcelable.Creator<UpdateCheckStatus> CREATOR = new Parcelable.Creator<UpdateCheckStatus>()
    {
        @Override
        public UpdateCheckStatus createFromParcel(Parcel in)
        {
            return new UpdateCheckStatus(in);
        }

        @Override
        public UpdateCheckStatus[] newArray(int size)
        {
            return new UpdateCheckStatus[size];
        }
    };

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public UpdateCheckStatus(Parcel in)
    {
    	mLatestVersion = in.readString();
    	mMandatoryFlag = in.readByte() != 0;
    	mUpdateUrl = in.readString();
    }
}
