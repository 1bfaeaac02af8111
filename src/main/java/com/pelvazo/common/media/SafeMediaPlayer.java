package com.pelvazo.common.media;

import android.media.MediaPlayer;

/**
 * MediaPlayer that swallows IllegalStateExceptions thrown by some of its
 * calls, so that they do not take down the playback service.
 */
public class SafeMediaPlayer extends MediaPlayer {
	private boolean mDidStartPlaying = false;
	@Override
	public synchronized boolean isPlaying() {
		boolean playing = false;
		try {
			// In an illegal state the player reports not playing instead of throwing.
			playing = super.isPlaying();
		} catch (IllegalStateException ex) {
			
		}
		return playing;
	}

	@Override
	public int getCurrentPosition() {
		int pos = 0;
		try {
			// Reports position 0 when the player is in an illegal state.
			pos = super.getCurrentPosition();
		} catch (IllegalStateException ex) {
			
		}
		return pos;
	}
	
	@Override
	public void seekTo(int milliseconds) {	
		try {
			// Seeks in an illegal state are silently dropped.
			super.seekTo(milliseconds);
		} catch (IllegalStateException ex) {
			
		}
	}

	@Override
	public void release() {
		// released whether or not start() was ever called, so a player that never played frees
		// its resources too
		super.release();
	}

	@Override
	public void start() throws IllegalStateException {
		super.start();
		// The flag is set only after super.start() returns without throwing.
		mDidStartPlaying = true;
	}
	
}
