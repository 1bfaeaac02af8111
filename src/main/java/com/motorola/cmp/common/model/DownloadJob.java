package com.motorola.cmp.common.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One file for PelvaZoDownloader to fetch. It travels as a Parcelable (intents, binder calls) and
 * is stored serialized by DownloadHistoryDb. The id comes from the download URL given at
 * creation, so the same download queued twice has the same id, and copies keep it.
 * States: 1 completed, 2 active, 3 queued, 4 blocked, 5 cancelled. Errors: 0 none, 1 waiting for
 * Wi-Fi, 2 failed. Purchase types: 1 song, 2 album, 3 ad hoc.
 */
public class DownloadJob implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private final int mJobId;
	private final long mTimestamp;
	private String mDownloadUrl;
	private final String mDescription;
	private final String mDownloadDir;
	private String mFileName;
	private final String mPartnerProductId;
	private final int mPurchaseType;
	private final boolean mRepurchasable;
	private boolean mNeedsRepurchase;
	private int mState = 3;
	private int mError;
	private long mContentLength;
	private long mBytesRead;
	// how long to wait for the server's response
	private long mTimeOutSeconds = 60;

	/**
	 * A null fileName takes the last path segment of the URL.
	 */
	public DownloadJob(String url, String description, String downloadDir, String fileName,
			String partnerProductId, int purchaseType, boolean repurchasable) {
		mJobId = String.valueOf(url).hashCode();
		mTimestamp = System.currentTimeMillis();
		mDownloadUrl = url;
		mDescription = description;
		mDownloadDir = downloadDir;
		if (fileName == null && url != null) {
			fileName = sanitizeFat32(Uri.parse(url).getLastPathSegment());
		}
		mFileName = fileName;
		mPartnerProductId = partnerProductId;
		mPurchaseType = purchaseType;
		mRepurchasable = repurchasable;
	}

	private DownloadJob(Parcel in) {
		mJobId = in.readInt();
		mTimestamp = in.readLong();
		mDownloadUrl = in.readString();
		mDescription = in.readString();
		mDownloadDir = in.readString();
		mFileName = in.readString();
		mPartnerProductId = in.readString();
		mPurchaseType = in.readInt();
		mRepurchasable = in.readInt() == 1;
		mNeedsRepurchase = in.readInt() == 1;
		mState = in.readInt();
		mError = in.readInt();
		mContentLength = in.readLong();
		mBytesRead = in.readLong();
		mTimeOutSeconds = in.readLong();
	}

	public void writeToParcel(Parcel out, int flags) {
		// same order as DownloadJob(Parcel)
		out.writeInt(mJobId);
		out.writeLong(mTimestamp);
		out.writeString(mDownloadUrl);
		out.writeString(mDescription);
		out.writeString(mDownloadDir);
		out.writeString(mFileName);
		out.writeString(mPartnerProductId);
		out.writeInt(mPurchaseType);
		out.writeInt(mRepurchasable ? 1 : 0);
		out.writeInt(mNeedsRepurchase ? 1 : 0);
		out.writeInt(mState);
		out.writeInt(mError);
		out.writeLong(mContentLength);
		out.writeLong(mBytesRead);
		out.writeLong(mTimeOutSeconds);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DownloadJob> CREATOR = new Parcelable.Creator<DownloadJob>() {
		public DownloadJob createFromParcel(Parcel in) {
			return new DownloadJob(in);
		}

		public DownloadJob[] newArray(int size) {
			return new DownloadJob[size];
		}
	};

	/**
	 * Replaces the characters a FAT32 file name may not hold with '_'.
	 */
	public static String sanitizeFat32(String name) {
		if (name == null) {
			return "";
		}
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	public int getJobId() {
		return mJobId;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state, int error) {
		mState = state;
		mError = error;
	}

	public boolean isCompleted() {
		return mState == 1;
	}

	public boolean isActive() {
		return mState == 2;
	}

	public boolean isQueued() {
		return mState == 3;
	}

	public boolean isQueuedOrActive() {
		return isQueued() || isActive();
	}

	public boolean isBlocked() {
		return mState == 4;
	}

	public boolean isCancelled() {
		return mState == 5;
	}

	public boolean isWaitingForWifi() {
		return isBlocked() && mError == 1;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public void setDownloadUrl(String url) {
		mDownloadUrl = url;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getDownloadDir() {
		return mDownloadDir;
	}

	/**
	 * A null name (no name found in the response) keeps the current one.
	 */
	public void setFileName(String fileName) {
		if (fileName != null) {
			mFileName = fileName;
		}
	}

	public String getFullPath() {
		return mDownloadDir + "/" + mFileName;
	}

	public String getPartnerProductId() {
		return mPartnerProductId;
	}

	public boolean isRepurchasable() {
		return mRepurchasable;
	}

	public boolean needsRepurchase() {
		return mNeedsRepurchase;
	}

	public void setNeedsRepurchase(boolean needsRepurchase) {
		mNeedsRepurchase = needsRepurchase;
	}

	/**
	 * A negative length means the server did not give one.
	 */
	public void setContentLength(long length) {
		mContentLength = length;
	}

	public void setBytesRead(long bytes) {
		mBytesRead = bytes;
	}

	public void incrementBytesRead(int bytes) {
		mBytesRead += bytes;
	}

	/**
	 * 0 while the length is unknown.
	 */
	public int getPercentageCompleted() {
		if (mContentLength <= 0) {
			return 0;
		}
		return (int) Math.min(100, mBytesRead * 100 / mContentLength);
	}

	public long getmTimeOutSeconds() {
		return mTimeOutSeconds;
	}

	@Override
	public String toString() {
		return "DownloadJob[" + mJobId + " " + mDescription + " state=" + mState + " error=" + mError
				+ " " + getPercentageCompleted() + "%]";
	}
}
