package com.pelvazo.common.audio;

/**
 * A player that AudioFocusManager can pause, resume and duck (PelvaZoMPD, FMControllerService).
 */
public interface PlaybackController {

	boolean isPlaying();

	void togglePause();

	void pauseIfPlaying();

	int getVolume();

	void setVolume(int volume);
}
