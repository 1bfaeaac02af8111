package com.pelvazo.common.slotradio;

/**
 * An exception to indicate that the library/DB used by SlotRadioLibrary is missing or empty.
 */
public class LibraryInvalidException extends Exception {}
