/*
 * Checked exception for authentication failures, offering the four standard Exception constructors
 * that pass message and cause to the superclass.
 */
package com.pelvazo.common.exception;

public class AuthenticationException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable across recompiles.
	 */
	private static final long serialVersionUID = 4337410946267983539L;

	public AuthenticationException() {
	}

	public AuthenticationException(String msg) {
		super(msg);
	}

	public AuthenticationException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public AuthenticationException(Throwable throwable) {
		super(throwable);
	}

}
