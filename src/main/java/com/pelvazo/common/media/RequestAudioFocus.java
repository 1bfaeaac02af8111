/*
 * Pauses, ducks and resumes playback through an MPDController in response to Android audio-focus
 * changes. The constructor builds one listener whose callbacks share the restart and ducking flags
 * and the saved volume. A loss event records what it changed, and a later gain event undoes it.
 * Nothing reaches the listener until requestAudioFocus registers it.
 */
package com.pelvazo.common.media;

import android.media.AudioManager;

import com.pelvazo.common.Log;

@Deprecated
public class RequestAudioFocus {

	private AudioManager.OnAudioFocusChangeListener listener;
	
	// This is the savedVolume from the media-player
	// before we went into AudioFocusTransientCanDuck
	private int mSavedVolume = 0;
	/**
	 * Set only when a transient loss paused playback that was running. A full loss clears it, so a
	 * later gain does not resume.
	 */
	private boolean mRestart = false;
	private boolean mDucking = false;
	
	private AudioManager audioManager;
	private MPDController mpdController;
		
	public RequestAudioFocus(AudioManager mAudioManager, MPDController mMpdController) {
		audioManager = mAudioManager;
		mpdController = mMpdController;
		
		listener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				Log.d("PelvaZo", "Audio Focus Changed: "+focusChange);
				
				switch(focusChange) {
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						// Lower the volume
						if (mpdController.isPlaying() == true) {
							mDucking = true;
							// Integer division keeps one eighth of the saved volume, e.g. 80
							// becomes 10; the saved value is what a gain restores.
							mSavedVolume = mpdController.getVolume();
							mpdController.setVolume(mSavedVolume/8);
						}
					break;
						
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						// Temporarily stop playback
						if (mpdController.isPlaying() == true) {
							mRestart = true;
							if (mpdController.isPlaying()) 
								mpdController.pauseIfPlaying();
						}
					break;
					
					case AudioManager.AUDIOFOCUS_LOSS:
						// Lost focus completely
						mRestart = false;
						if (mpdController.isPlaying()) 
							mpdController.pauseIfPlaying();
					break;
					
					case AudioManager.AUDIOFOCUS_GAIN:
					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
						// Resume paused playback and restore the ducked volume; if both flags are
						// set, both are handled.
						if (mpdController.isPlaying() == false && mRestart == true) {
							mRestart = false;
							mpdController.togglePause();				
						}
						if (mDucking == true) {
							mDucking = false;
							mpdController.setVolume(mSavedVolume);
						}
					break;
					
					default:
						Log.d("PelvaZo", "Unknown AudioFocus message received: " + focusChange);
						break;
				}
			}
		};
	}
	
	/**
	 * Registers the listener built in the constructor, asking for long-term focus on the music
	 * stream.
	 */
	public void requestAudioFocus() {
		audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
}
