/*
 * Turns audio focus changes into pause, resume and volume actions on a PlaybackController. The
 * listener built in the constructor is registered by requestAudioFocus, and mRestart and mDucking
 * carry state from a loss to the next gain.
 */
package com.pelvazo.common.audio;

import android.media.AudioManager;

import com.pelvazo.common.Log;

public class AudioFocusManager {

	private AudioManager.OnAudioFocusChangeListener listener;
	private AudioManager audioManager;
	private PlaybackController mPlaybackController;
	private int mSavedVolume = 0;
	
	/**
	 * True only while a transient loss has paused audio that was playing; a permanent loss clears
	 * it so the next gain does not resume.
	 */
	private boolean mRestart = false;
	private boolean mDucking = false;
	
	public AudioFocusManager(AudioManager audioManager, PlaybackController pc) {
		this.audioManager = audioManager;
		this.mPlaybackController = pc;
		listener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				Log.d("LyricsApp", "Audio Focus Changed: " + focusChange);
				switch(focusChange) {
					case AudioManager.AUDIOFOCUS_GAIN:
					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
						// Resumes only if a transient loss paused playback. It also undoes
						// ducking by restoring the saved volume.
						if(!mPlaybackController.isPlaying() && mRestart) {
							mRestart = false;
							mPlaybackController.togglePause();
						}
						if(mDucking) {
							mDucking = false;
							mPlaybackController.setVolume(mSavedVolume);
						}
						
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						if(mPlaybackController.isPlaying()) {
							mDucking = true;
							mSavedVolume = mPlaybackController.getVolume();
							// Integer division drops the volume to an eighth, e.g. 100 becomes 12;
							// the saved 100 is restored on the next gain.
							mPlaybackController.setVolume(mSavedVolume / 8);
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						if(mPlaybackController.isPlaying()) {
							mRestart = true;
							if(mPlaybackController.isPlaying()) {
								mPlaybackController.pauseIfPlaying();
							}
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS:
						// Clearing the flag here means a later gain will not restart playback
						// after a permanent loss.
						mRestart = false;
						if(mPlaybackController.isPlaying()) {
							mPlaybackController.pauseIfPlaying();
						}
					break;
					default:
						Log.d("LyricsApp", "Unknown AudioFocus message received: " + focusChange);
						break;
				}
			}
		};
	}
	
	public boolean isDucking() {
		return mDucking;
	}
	
	public void requestAudioFocus() {
		audioManager.requestAudioFocus(
				listener, 
			    // Use the music stream.
			    AudioManager.STREAM_MUSIC,
			    // Request permanent focus.
			    AudioManager.AUDIOFOCUS_GAIN);
	}
}
