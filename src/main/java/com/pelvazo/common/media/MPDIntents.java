/*
 * Defines the string constants used as intent action names and extra keys for playback control and
 * status broadcasts. The app's own actions share the pelvazo.intent.action prefix, while others
 * reuse the names of stock Android and music-service intents so that those broadcasts can be
 * matched.
 */
package com.pelvazo.common.media;

public class MPDIntents {
	/* Non-stock: */
	public static final String ACTION_BRADCAST_STATUS = "pelvazo.intent.action.BROADCAST_STATUS";
	/**
	 * Unlike ACTION_PLAY_PAUSE, its name implies a one-way pause rather than a toggle.
	 */
	public static final String ACTION_PAUSE_IF_PLAYING = "pelvazo.intent.action.PAUSE_IF_PLAYING";
	
	/** A control to switch between play and pause states. */
	public static final String ACTION_PLAY_PAUSE = "pelvazo.intent.action.PLAY_PAUSE";
	
	public static final String ACTION_STOP = "pelvazo.intent.action.STOP";
	
	public static final String ACTION_SKIP_NEXT = "pelvazo.intent.action.SKIP_NEXT";
	public static final String ACTION_SKIP_PREV = "pelvazo.intent.action.SKIP_PREV";
	
	/**
	 * The string value reads SKIP_SECONDS, so any receiver must match on this value, not the
	 * constant's name.
	 */
	public static final String ACTION_SEEK_SECONDS = "pelvazo.intent.action.SKIP_SECONDS";
	/**
	 * Extra key declared beside ACTION_SEEK_SECONDS to carry the seek length.
	 */
	public static final String KEY_LEN = "seek_len";
	
	/**
	 * Separate actions for single and double headset clicks.
	 */
	public static final String ACTION_HEADSET_SINGLE_CLICK = "pelvazo.intent.action.HEADSET_SINGLE_CLICK";
	public static final String ACTION_HEADSET_DOUBLE_CLICK = "pelvazo.intent.action.HEADSET_DOUBLE_CLICK";

	/** Stock Android: */
	
	public static final String EXTRA_BT_HEADSET_STATE = "android.bluetooth.intent.HEADSET_STATE";
	
	/**
	 * The matching state value travels under EXTRA_BT_HEADSET_STATE.
	 */
	public static final String ACTION_BT_HEADSET_CHANGED = "android.bluetooth.intent.action.HEADSET_STATE_CHANGED";
	
	/** 
	 * Sent whenever the status or the currently playing song changes.
	 * Includes the status via EXTRA_NEW_STATUS 
	 */
	public static final String INTENT_STATUS_CHANGED = "pelvazo.intent.action.STATUS_CHANGED";
	
	/**
	 * Includes the mode (shuffle, no repeat, all repeat) via EXTRA_NEW_MODE.
	 */
	public static final String INTENT_MODE_CHANGED = "pelvazo.intent.action.MODE_CHANGED";
	/** 
	 * Sent when the playlist is finished.
	 */
	public static final String INTENT_PLAYLIST_FINISHED = "pelvazo.intent.action.PLAYLIST_FINISHED";

	/**
	 * Key for the mode that INTENT_MODE_CHANGED carries.
	 */
	public static final String EXTRA_NEW_MODE = "new_mode";
	public static final String EXTRA_NEW_STATUS = "new_status";

	/**
	 * From com.android.music.MediaPlaybackService
	 */
	public static final String ACTION_STOCK_MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
	/**
	 * The stock music command intent names its command under this key, and "pause" is the value
	 * that requests pausing.
	 */
	public static final String EXTRA_STOCK_MUSIC_COMMAND = "command";
	public static final String EXTRA_STOCK_MUSIC_PAUSE = "pause";

	public static final String ACTION_PARTY_SHUFFLE = "pelvazo.intent.action.PARTY_SHUFFLE";
	/**
	 * These voice-command actions use the android.intent namespace rather than the app's own
	 * prefix.
	 */
	public static final String ACTION_VOICE_COMMAND_STARTED = "android.intent.action.VOICE_COMMAND_STARTED";
	public static final String ACTION_VOICE_COMMAND_STOPPED = "android.intent.action.VOICE_COMMAND_STOPPED";
}
