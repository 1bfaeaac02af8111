package com.pelvazo.common.partner.songid;

/**
 * A provider's progress view that shows the recording start and a status line.
 */
public interface ProgressView {

	void setStartTime(long startTime);

	void setTextLabel(String text);
}
