/*
 * Checked exception that MusicBlipFetcher.getBlips throws when another fetch already holds the
 * class-wide in-progress flag, so the caller is refused rather than blocked.
 */
package com.pelvazo.common.community.maps;

public class FetchInProgressException extends Exception {

    private static final long serialVersionUID = -7419544352463240303L;
    
    public FetchInProgressException() {}

    public FetchInProgressException(String detailMessage) {
        super(detailMessage);
    }

    public FetchInProgressException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FetchInProgressException(Throwable throwable) {
        super(throwable);
    }

}
