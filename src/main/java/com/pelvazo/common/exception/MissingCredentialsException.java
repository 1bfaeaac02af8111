/*
 * Checked exception with only the default constructor, carrying no message or cause.
 */
package com.pelvazo.common.exception;

public class MissingCredentialsException extends Exception {
}
