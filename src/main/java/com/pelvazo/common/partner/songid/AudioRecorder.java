package com.pelvazo.common.partner.songid;

import java.io.IOException;

/**
 * Records the clip a SongIDProvider searches for. setFileName must come before start.
 */
public interface AudioRecorder {

	/**
	 * Clip length in milliseconds.
	 */
	long getRecommendedLength();

	boolean isRecording();

	void setFileName(String output_file) throws IOException;

	void start() throws IllegalStateException;

	void stop() throws IllegalStateException;
}
