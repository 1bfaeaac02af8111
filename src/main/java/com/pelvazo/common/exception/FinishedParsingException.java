/*
 * Unchecked exception with no message or cause, so it can be thrown without a throws clause.
 */
package com.pelvazo.common.exception;

public class FinishedParsingException extends RuntimeException {
}
