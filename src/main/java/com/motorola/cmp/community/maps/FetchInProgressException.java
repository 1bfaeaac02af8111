/*
 * Checked exception for a fetch that is already in progress. FetchWorker.call catches it, logs it
 * and leaves mLastError unset.
 */
package com.motorola.cmp.community.maps;

public class FetchInProgressException extends Exception {

	private static final long serialVersionUID = -7419544352463240303L;

	public FetchInProgressException() {
		super();
	}

	public FetchInProgressException(String detailMessage) {
		super(detailMessage);
	}

	public FetchInProgressException(Throwable throwable) {
		super(throwable);
	}

	public FetchInProgressException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
