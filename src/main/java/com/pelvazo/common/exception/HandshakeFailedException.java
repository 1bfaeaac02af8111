/*
 * Checked exception whose getMessage returns the reason passed to the constructor instead of the
 * superclass message.
 */
package com.pelvazo.common.exception;

public class HandshakeFailedException extends Exception {
	private String mMsg;
	
	public HandshakeFailedException(String reason) {
		mMsg = reason;	
	}
	
	public String getMessage() {
		return mMsg;
	}
}
