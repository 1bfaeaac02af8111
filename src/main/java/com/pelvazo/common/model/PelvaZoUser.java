/*
 * Holds one user's login credentials and verification state as plain fields with matching getters
 * and setters. clone builds a new instance and copies every field into it. The STATUS_ constants
 * are the values meant for the verification status. The nested Factory interface lets other code
 * obtain the authenticated user from an Android Context.
 */
package com.pelvazo.common.model;

import android.content.Context;

public class PelvaZoUser {
	public static final String ANONUMOUS_HANDLE = "PelvaZoUser";
	
	private String mEmail = null;
	private String mPassword = null;
	private boolean mIsVerified = false;
	private String mTemporaryId = null;
	private String mUuid = null;
	/**
	 * Starts at 0, which is none of the STATUS_ constants. No setter here keeps this value and
	 * mIsVerified in step, so callers must set both.
	 */
	private int mVerificationStatus = 0;
	
	public static final int STATUS_VERIFIED = 1;
	public static final int STATUS_MISSING_CREDENTIALS = 2;
	public static final int STATUS_INVALID_CREDENTIALS = 3;
	public static final int STATUS_VERIFYING = 4;
	public static final int STATUS_COMMUNICATIONS_ERROR = 5;
	
	@Override
	public Object clone() {
		// Builds the copy field by field instead of calling super.clone(). The class does not
		// implement Cloneable, so Object.clone would throw CloneNotSupportedException. Any new
		// field must be copied here too.
		PelvaZoUser user = new PelvaZoUser();
		user.mEmail = mEmail;
		user.mPassword = mPassword;
		user.mIsVerified = mIsVerified;
		user.mTemporaryId = mTemporaryId;
		user.mVerificationStatus = mVerificationStatus;
		user.mUuid = mUuid;
    	
    	return user;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getTemporaryId() {
		return mTemporaryId;
	}
	
	public String getUuid() {
		return mUuid;
	}
	
	public int getVerificationStatus() {
		return mVerificationStatus;
	}
	
	public boolean isVerified() {
		return mIsVerified;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public void setTemporaryId(String id) {
		mTemporaryId = id;
	}
	
	public void setUuid(String uuid) {
		mUuid = uuid;
	}
	
	public void setVerificationStatus(int verificationStatus) {
		mVerificationStatus = verificationStatus;
	}
	
	public void setVerified(boolean verify) {
		mIsVerified = verify;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Each field goes on its own line, preceded by a CRLF and a tab.
		builder.append("\r\n\tEmail: ");
		builder.append(mEmail);
		builder.append("\r\n\tPassword: ");
		// A fixed mask is printed in place of mPassword, so the stored password never appears in
		// this output.
		builder.append("xxxxxxxxxxxx");
		builder.append("\r\n\tIs Verified: ");
		builder.append(mIsVerified);
		builder.append("\r\n\tTemporary Id: ");
		builder.append(mTemporaryId);
		builder.append("\r\n\tVerification Status: ");
		builder.append(mVerificationStatus);
		builder.append("\r\n\tUUID: ");
		builder.append(mUuid);
		return builder.toString();
	}
	
	/**
	 * Implementations are given an Android Context and return the user they treat as
	 * authenticated.
	 */
	public static interface Factory {
		public PelvaZoUser getAuthenticatedUser(Context context);
	}
}
