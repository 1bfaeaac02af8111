/*
 * Checked exception for communication failures, with constructors forwarding an optional message
 * and cause to Exception.
 */
package com.pelvazo.common.exception;

public class CommunicationException extends Exception {

	public CommunicationException() {
	}

	public CommunicationException(String msg) {
		super(msg);
	}

	public CommunicationException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public CommunicationException(Throwable throwable) {
		super(throwable);
	}

}
