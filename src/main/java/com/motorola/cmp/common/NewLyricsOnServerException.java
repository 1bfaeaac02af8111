package com.motorola.cmp.common;

/**
 * Thrown by LyricXMLParser when the lyrics received are older than the latest known version.
 */
public class NewLyricsOnServerException extends Exception {

	private static final long serialVersionUID = 1L;
}
