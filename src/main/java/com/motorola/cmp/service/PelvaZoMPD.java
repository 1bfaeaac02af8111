/*
 * Android background service that plays library songs, remote files and shoutcast stations, hands
 * control to a separate FM controller service, and publishes its state to bound clients, a
 * notification, a widget and stock player-status broadcasts. Clients drive it through the
 * IPelvaZoMPD binder stub or through start intents. Both paths funnel into playSong, which
 * rebuilds the shared static MPDStatus and creates a fresh SafeMediaPlayer for each song. The
 * prepared, completion and error callbacks on that player then start playback, advance the queue,
 * retry a station or clear the status. Headset, call, voice-command, airplane-mode and storage
 * receivers pause or stop playback. An idle timer calls tryStop, which can save a SaveState that
 * onCreate restores.
 */
package com.motorola.cmp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.MTPUtils;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.common.Playlist;
import com.motorola.cmp.common.SQLUtils;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.TWUncaughtExceptionHandler;
import com.motorola.cmp.common.User;
import com.motorola.cmp.preferences.DataManager;
import com.motorola.cmp.radio.shoutcast.ShoutCastData;
import com.pelvazo.common.receiver.ActiveCallReceiver;
import com.motorola.cmp.receiver.LyricWidgetProvider;
import com.motorola.cmp.service.fm.FMControllerService;
import com.motorola.wrapper.MotoSKTWrapper;
import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.audio.AudioFocusManager;
import com.pelvazo.common.audio.MediaButtonManager;
import com.pelvazo.common.audio.PlaybackController;
import com.pelvazo.common.concurrent.UserTask;
import com.pelvazo.common.db.AppStateDB;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.media.MediaCursorFetcher;
import com.pelvazo.common.media.SafeMediaPlayer;
import com.pelvazo.common.model.ShoutCastStation;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.radio.shoutcast.httpserver.ShoutCastEntity;
import com.pelvazo.common.radio.shoutcast.httpserver.ShoutCastHttpServer;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PelvaZoMPD extends Service implements PlaybackController {
	/**
	 * Idle time after the latest resetInactiveTimer call before mStopInactive runs tryStop. Status
	 * changes and most client commands restart it, so the service only tries to stop after 30 s
	 * without either.
	 */
	private static final long DELAY_INACTIVE_SHUTDOWN = 30000; // millisecs
	/**
	 * Delay before mPostTitleChange applies a new stream title while an artist is already shown.
	 * When no artist is shown yet, the title is applied at once.
	 */
	private static final long SHOUTCAST_SONG_DELAY = 15000; // millisecs
	/**
	 * Station restarts that onCompletion allows before it gives up with status 3 and an error
	 * toast. Each restart subtracts its own count again after CONNECTION_RESET_MS, so only
	 * failures within one minute add up. Example: a fourth completion inside a minute makes
	 * mConnAttempts 4, which is greater than 3, and ends playback.
	 */
	private static final int MAX_CONNECTION_ATTEMPTS = 3;
	private static final int CONNECTION_RESET_MS = 60000; // millisecs
	/**
	 * Start-intent actions dispatched in onStart. The headset, play/pause, skip and stop actions
	 * go to FMControllerService instead when mode is 3.
	 */
	public static final String ACTION_PAUSE_IF_PLAYING = "pelvazo.intent.action.PAUSE_IF_PLAYING";
	public static final String ACTION_HEADSET_SINGLE_CLICK = "pelvazo.intent.action.HEADSET_SINGLE_CLICK";
	public static final String ACTION_PLAY_PAUSE = "pelvazo.intent.action.PLAY_PAUSE";
	public static final String ACTION_HEADSET_DOUBLE_CLICK = "pelvazo.intent.action.HEADSET_DOUBLE_CLICK";
	public static final String ACTION_IMPORT_LIBRARY = "pelvazo.intent.action.REFRESH_LIBRARY";
	public static final String ACTION_PARTY_SHUFFLE = "pelvazo.intent.action.PARTY_SHUFFLE";
	public static final String ACTION_INVALIDATE_WIDGET = "pelvazo.intent.action.INVALIDATE_WIDGET";
	public static final String ACTION_SKIP_NEXT = "pelvazo.intent.action.SKIP_NEXT";
	public static final String ACTION_SKIP_PREV = "pelvazo.intent.action.SKIP_PREV";
	public static final String ACTION_STOP = "pelvazo.intent.action.STOP";
	public static final String ACTION_SWITCH_FM_RADIO = "pelvazo.intent.action.SWITCH_FM_RADIO";
	/**
	 * Boolean extra of ACTION_SWITCH_FM_RADIO that is passed to setFMPlayerStatus. A missing extra
	 * counts as false and switches FM mode off.
	 */
	public static final String EXTRA_FM_ACTIVE = "isactive";
	/**
	 * Sent by setMode only when the mode actually changes, with the new mode under EXTRA_NEW_MODE.
	 */
	public static final String INTENT_MODE_CHANGED = "pelvazo.intent.action.MODE_CHANGED";
	public static final String EXTRA_NEW_MODE = "new_mode";
	/**
	 * Key under which persistState saves the SaveState and restoreState loads it through
	 * AppStateDB.
	 */
	private static final String KEY_STATE = "PelvaZoMPD";
	public static final int NOTIFY_ID = 39340944;
	/**
	 * Broadcast when the queue runs past its last entry without repeat, or when a station has
	 * failed too often in a short time.
	 */
	public static final String INTENT_PLAYLIST_FINISHED = "pelvazo.intent.action.PLAYLIST_FINISHED";

	/**
	 * Bluetooth headset state action and extras read by mHeadsetPluggedReceiver. Only a change
	 * from state 2 to state 0 pauses playback.
	 */
	public static final String ACTION_BT_HEADSET_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
	public static final String EXTRA_BT_HEADSET_STATE = "android.bluetooth.headset.extra.STATE";
	public static final String EXTRA_BT_HEADSET_PREVIOUS_STATE = "android.bluetooth.headset.extra.PREVIOUS_STATE";
	/**
	 * Stock music-player command intent. mAndroidPlayerReceiver pauses only when the command extra
	 * equals EXTRA_STOCK_MUSIC_PAUSE.
	 */
	public static final String ACTION_STOCK_MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
	public static final String EXTRA_STOCK_MUSIC_COMMAND = "command";
	public static final String EXTRA_STOCK_MUSIC_PAUSE = "pause";

	// -----------------------------------------------------------------
	public static final String ACTION_VOICE_COMMAND_STARTED = "android.intent.action.VOICE_COMMAND_STARTED";
	/**
	 * Voice command start and stop actions. mVoiceCommandReceiver pauses on start, and on stop it
	 * resumes only playback that it paused itself.
	 */
	public static final String ACTION_VOICE_COMMAND_STOPPED = "android.intent.action.VOICE_COMMAND_STOPPED";

	/**
	 * Bound clients that receive onStatusChanged from statusUpdated and are polled by
	 * isShowingLyrics. Every pass over this list holds callbackLock, because RemoteCallbackList
	 * broadcasts cannot overlap.
	 */
	final RemoteCallbackList<IStatusChangedListener> mUpdateListeners = new RemoteCallbackList<IStatusChangedListener>();
	// -----------------------------------------------------------------
	private static AudioFocusManager sAudioFocusManager;

	/**
	 * Single status object shared across the service and readable without binding through
	 * peekStatus. playSong, playShoutcastStation, mPostTitleChange and restoreState replace the
	 * object rather than editing it, so a reference kept by a caller can go stale.
	 */
	private static MPDStatus mStatus = new MPDStatus();

	/**
	 * Queue being played, or null when nothing from the library is queued. With null, nextSong
	 * returns early and playSongPosition clears the status.
	 */
	private Playlist mPlaylist;

	/**
	 * Current player. playSong releases it and installs a new instance for every song, so
	 * listeners set on an earlier instance stop firing.
	 */
	private SafeMediaPlayer mp = new SafeMediaPlayer();

	/**
	 * Index into mPlaylist of the current song. nextSong and prevSong step it, stop() resets it to
	 * 0, and deleteFromQueue shifts it back when earlier entries are removed.
	 */
	private int mPosition = 0;

	/**
	 * Set when this service paused for a call or for airplane mode. While either flag is set,
	 * tryStop keeps the service alive so the paused playback can resume later.
	 */
	private boolean mPausedDuringCall = false;
	private boolean mPausedDuringAirplaneMode = false;

	/**
	 * True from onBind or onRebind until onUnbind. tryStop never stops while this is set.
	 */
	private boolean isBinded = false;

	private AudioManager mAudioMgr;

	private ActiveCallReceiver mCallRec;

	/**
	 * Local relay for the current station. playShoutcastStation replaces it, and stopIfPlaying and
	 * stopPlayingAnyway stop it.
	 */
	private ShoutCastHttpServer mServer;
	/**
	 * Acquired in playSong only for station songs. It is released in forceStop, in onDestroy, at
	 * the final completion, and when a song that is not a station is loaded.
	 */
	private WifiManager.WifiLock mWifiLock;

	/**
	 * Recent station restarts counted by onCompletion; see MAX_CONNECTION_ATTEMPTS.
	 */
	private int mConnAttempts = 0;

	/**
	 * Latest stream title reported by the relay, applied later by mPostTitleChange.
	 */
	private String mIncomingTitle;

	/**
	 * Non-null while a station is the playback source. nextSong and prevSong return early when it
	 * is set. pause() and pauseIfPlaying stop the station instead of pausing the player, and later
	 * resume paths restart it through playShoutcastStation.
	 */
	private ShoutCastStation mCurStation;

	/**
	 * Set by stop() while status is 6, so that a load still in progress does not start audio.
	 * playSong or handlePrepared consume and clear it. Each binder play entry point clears it
	 * first.
	 */
	private boolean mPlaybackCancelled = false;
	/**
	 * Fade-in after a call raises the volume every 20 ms over 2000 ms. The loop runs for i = 0,
	 * 20, … 2000, which is 101 steps from 0 to the saved volume.
	 */
	private static final int VOLUME_CHANGING_DELAY = 20;
	private static final int FADE_IN_TIME = 2000;
	// Delay (in ms) within which "prev" jumps to the previous song instead of
	// restarting the current one
	private static final int PREV_PLAYBACK_DELAY = 5000;
	/**
	 * Set after the first broadcast this receiver gets, which is then ignored. For the sticky
	 * ACTION_HEADSET_PLUG, that first delivery is the replay of the last state at registration.
	 */
	private boolean mHeadsetStickyIgnored = false;

	/**
	 * Posted by resetInactiveTimer. It stops the service only if tryStop finds nothing keeping it
	 * alive.
	 */
	private final Runnable mStopInactive = new Runnable() {
		@Override
		public void run() {
			tryStop();
		}
	};

	/**
	 * Reacts to media unmount or bad removal. In mode 1 the song is paused and status 5 is
	 * published before the service tries to stop, so clients see the storage error.
	 */
	private final BroadcastReceiver mSdCardRemovedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("PelvaZo", "sd card removed, shutting down");
			if (mStatus.mode == 1) {
				pauseIfPlaying();
				mStatus.status = 5;
				notifyStatusChanged();
			}
			tryStop();
		}
	};

	/**
	 * Runs sendInfo. handlePrepared posts it 5 s after a song is prepared and first removes any
	 * pending copy.
	 */
	private final Runnable mSendInfoRunnable = new Runnable() {
		@Override
		public void run() {
			sendInfo();
		}
	};

	/**
	 * Message codes for mHandler. Code 1 skips to the next song, code 3 sets the status from arg1
	 * and then publishes it, and code 2 only publishes.
	 */
	private static final int MESSAGE_CONNECTION_ERROR = 1;
	private static final int MESSAGE_TRIGGER_STATUS_CHANGE = 2;
	private static final int MESSAGE_SET_STATUS = 3;

	/**
	 * Media-button receiver component, registered with MediaButtonManager in onCreate and
	 * unregistered in onDestroy.
	 */
	private ComponentName mComponentName;

	/**
	 * Handler on the thread that creates the service, the main thread. Binder calls post playlist
	 * work here, so that queue changes and navigation run one at a time on that thread.
	 */
	private final Handler mHandler = new Handler() {
		// create handler to avoid threads
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_CONNECTION_ERROR) {
				nextSong();
			} else if (msg.what == MESSAGE_SET_STATUS) {
				mStatus.status = msg.arg1;
				notifyStatusChanged();
			} else if (msg.what == MESSAGE_TRIGGER_STATUS_CHANGE) {
				notifyStatusChanged();
			}

			super.handleMessage(msg);
		}
	};

	private final Runnable mPostTitleChange = new Runnable() {
		@Override
		public void run() {
			if ((mStatus.status == 6 || mStatus.status == 0) && mCurStation != null) {
				mStatus.status = 4;
				notifyStatusChanged();

				mStatus = new MPDStatus();
				mStatus.mode = 2;
				mStatus.radio_station_name = mCurStation.name;
				mStatus.song_type = 18;
				mStatus.status = 0;

				mStatus.path = "shoutcast://" + mIncomingTitle;
				mStatus.useDB = false;

				// Splits on every " - ". "A - B - C" gives artist A and title B. Without the
				// separator, the whole text becomes the artist and the title is a single space.
				if (mIncomingTitle.contains(" - ")) {
					String[] parts = mIncomingTitle.split(" - ");
					if (parts.length >= 1)
						mStatus.artist = parts[0];
					if (parts.length >= 2)
						mStatus.title = parts[1];
				} else {
					mStatus.artist = mIncomingTitle;
					mStatus.title = " ";
				}

				notifyStatusChanged();
				NotificationUtilities.showNotification(PelvaZoMPD.this, mStatus, getListenerCount() > 0);
			}
		}
	};

	/**
	 * Called by the relay when the stream metadata changes, and ignored unless status is 0 or 6.
	 * With no artist shown yet, the title is posted at once; otherwise it is posted after
	 * SHOUTCAST_SONG_DELAY.
	 */
	public ShoutCastEntity.OnStreamTitleChangedListener mStreamTitleChanged = new ShoutCastEntity.OnStreamTitleChangedListener() {
		@Override
		public void streamTitleChanged(String title) {
			if (mStatus.status == 6 || mStatus.status == 0) {
				mIncomingTitle = title;

				if (mStatus.artist == null || mStatus.artist.length() == 0) {
					mHandler.post(mPostTitleChange);
				} else {
					mHandler.postDelayed(mPostTitleChange, SHOUTCAST_SONG_DELAY);
				}
			}
		}
	};

	/**
	 * Pauses on call start only when this service is playing. On call end it resumes through
	 * pause(), which restarts playback from status 1. It then fades the music stream from 0 back
	 * to its previous level on a new thread that sleeps between steps.
	 */
	public ActiveCallReceiver.OnCallStartEndListener mCallStartEndListener = new ActiveCallReceiver.OnCallStartEndListener() {

		// Music stream volume captured at call end; the fade climbs to this level.
		public int target_vol;

		private final Runnable mVolumeControl = new Runnable() {

			@Override
			public void run() {
				int i = 0;
				while (i <= FADE_IN_TIME) {
					// Linear ramp. At i = 1000 of 2000, delta_t is 0.5, so a target of 10 gives
					// volume 5.
					float delta_t = (i / (float) FADE_IN_TIME);
					int vol = Math.round(target_vol * delta_t);
					mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
					try {
						Thread.sleep(VOLUME_CHANGING_DELAY);
					} catch (InterruptedException e) {
					}
					i = i + VOLUME_CHANGING_DELAY;
				}
			}
		};

		@Override
		public void onCallEnd() {
			if (mPausedDuringCall) {
				mPausedDuringCall = false;

				// The volume is read and then muted before resuming, so playback restarts silent
				// and the fade thread raises it.
				target_vol = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				pause();
				new Thread(mVolumeControl).start();
			}
		}

		@Override
		public void onCallStart() {
			// Counts only a player of this service that is playing with status 0. The flag it sets
			// also keeps tryStop from stopping the service during the call.
			if ((mStatus.status == 0) && mp.isPlaying()) {
				mPausedDuringCall = true;
				pause();
			}
		}
	};

	/**
	 * Binder interface for clients. Its methods run on binder threads, and several of them post
	 * their playlist work to mHandler so it runs on the main thread.
	 */
	private final IPelvaZoMPD.Stub mBinder = new IPelvaZoMPD.Stub() {

		@Override
		public void startPlayingShoutCast(ShoutCastStation station) throws RemoteException {
			mPlaybackCancelled = false;
			resetInactiveTimer();
			playShoutcastStation(station);
		}

		@Override
		public boolean addCurrentStationFavorites() throws RemoteException {
			// Adds the current station to the favourites. The toast is shown only when the store
			// reports success, and that result is returned.
			boolean rv = ShoutCastData.addStation(PelvaZoMPD.this, mCurStation, true, false);
			if (rv) {
				Toast.makeText(PelvaZoMPD.this, R.string.station_added_to_favorites, Toast.LENGTH_LONG).show();
			}
			return rv;
		}

		@Override
		public void startPlayingSongs(Song[] songs, int position) throws RemoteException {
			resetInactiveTimer();

			mPlaybackCancelled = false;
			// Clearing the station makes navigation and completion handling treat the queue as
			// songs again.
			mCurStation = null; // if shoutcasting, stop it

			mPlaylist = null;
			mPlaylist = new Playlist(songs);
			// Unlike startPlayingSongIds, this plays on the calling binder thread rather than
			// posting to mHandler.
			playSongPosition(position);
		}

		@Override
		public void addStatusChangedListener(IStatusChangedListener listener) throws RemoteException {
			mUpdateListeners.register(listener);
			// sendInfo includes isShowingLyrics for the clients registered at that moment, so it
			// is sent again after the set of clients changes.
			sendInfo();
		}

		@Override
		public void removeStatusChangedListener(IStatusChangedListener listener) throws RemoteException {
			mUpdateListeners.unregister(listener);
			sendInfo();
			System.gc();
		}

		@Override
		public void seekMs(int ms) throws RemoteException {
			resetInactiveTimer();
			// Seeking is refused while a call blocks playback, and checkPlaybackPermissions may
			// also stop playback at that point.
			if (checkPlaybackPermissions()) {
				mp.seekTo(ms);
			}
		}

		@Override
		public void invalidateNotifications() throws RemoteException {
			PelvaZoMPD.this.invalidateNotifications();
		}

		@Override
		public void videoPlayerTakingOver() throws RemoteException {
			resetInactiveTimer();
			Log.v("PelvaZo", "MPD - Letting VideoPlayer take over.");
			pauseIfPlaying();
		}

		// Stops any playing audio and the relay, then releases the current player. playSong
		// creates a new player for the next song.
		@Override
		public void release() throws RemoteException {
			stopIfPlaying();
			mp.release();
		}

		@Override
		public int getVolume() throws DeadObjectException {
			return mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		@Override
		public void setVolume(int vol) throws DeadObjectException {
			mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		}

		@Override
		public MPDStatus getMPDStatus() throws DeadObjectException {
			return PelvaZoMPD.this.getStatus();
		}

		@Override
		public void seek(int milis) throws DeadObjectException {
			resetInactiveTimer();
			if (checkPlaybackPermissions()) {
				mp.seekTo(milis);
			}
		}

		@Override
		public void skipBack() throws DeadObjectException {
			resetInactiveTimer();
			// Navigation is posted to mHandler, so it runs on the main thread in order with other
			// queue changes.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					PelvaZoMPD.this.prevSong();
				}
			});
		}

		@Override
		public void skipForward() throws DeadObjectException {
			resetInactiveTimer();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					PelvaZoMPD.this.skipForward();
				}
			});
		}

		// Builds the queue from raw song ids on mHandler. The playlist id is idFrom only when
		// startedFrom is 4, and 0 otherwise. An empty queue ends the attempt without touching the
		// status, and a negative position becomes 0.
		@Override
		public void startPlayingSongIds(final int[] songs, final int position, final int startedFrom, final int idFrom) {

			resetInactiveTimer();

			mPlaybackCancelled = false;
			mCurStation = null; // if shoutcasting, stop it

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPlaylist = new Playlist(songs, 4 == startedFrom ? idFrom : 0);
					mPlaylist.setStartedFrom(startedFrom);

					if (mPlaylist.getCount() <= 0) {
						mPlaylist = null; // end playing attempt
					} else {
						int pos = position;

						if ((pos < 0)) {
							pos = 0;
						}

						playSongPosition(pos);
					}

				}
			});
		}

		// Queries the matching song ids, builds the queue and plays it on mHandler. It returns
		// false only when a call blocks playback or storage is missing. true means only that the
		// work was posted.
		@Override
		public boolean startPlaying(final int artist_id, final int album_id, final int playlist, final boolean random, final String filter, final int position, final int song_id, final int startedFrom)
				throws DeadObjectException {

			if (!checkPlaybackPermissions())
				return false;

			resetInactiveTimer();

			mPlaybackCancelled = false;
			mCurStation = null; // if shoutcasting, stop it

			if (!checkExternalStorageAvailability())
				return false;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Cursor c = null;
					try {
						c = MediaCursorFetcher.getSongIDs(PelvaZoMPD.this, album_id, artist_id, playlist, filter, random);
						int[] songs = SQLUtils.getAllIds(c);

						mPlaylist = new Playlist(songs, playlist);
						mPlaylist.setStartedFrom(startedFrom);

						if (mPlaylist.getCount() <= 0) {
							mPlaylist = null; // end playing attempt
							mStatus.clear();
							notifyStatusChanged();
						} else {
							int pos = position;

							// A negative position falls back to finding song_id in the queue. If
							// that also fails, playback starts at index 0.
							if ((pos < 0)) {
								// try song_id
								pos = mPlaylist.getPositionSongId(song_id);
							}

							if (pos < 0) {
								pos = 0;
							}

							playSongPosition(pos);
						}
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			});

			// Indicate to the caller that playback has started (this function
			// should really be changed to report success/failure)
			return true;
		}

		@Override
		public void stop() throws DeadObjectException {
			resetInactiveTimer();
			PelvaZoMPD.this.stop();
		}

		// Stops playback, then stops the service even while clients are still bound.
		@Override
		public void stopExit() throws DeadObjectException {
			PelvaZoMPD.this.stop();
			PelvaZoMPD.this.forceStop();
		}

		@Override
		public void togglePause() throws DeadObjectException {
			resetInactiveTimer();
			pause();
		}

		// Position is reported only while the player runs or status is 1, and 0 otherwise.
		@Override
		public int getCurrentPosition() throws DeadObjectException {
			if ((mp == null) || (mStatus == null) || (!mp.isPlaying() && (mStatus.status != 1))) {
				return 0;
			} else {
				// Get the current position on the MediaPlayer instead
				return mp.getCurrentPosition();
			}
		}

		@Override
		public int getBufferingPercentage() throws DeadObjectException {
			// Reports 100 while the player runs. Otherwise it reports the last value recorded by
			// the buffering listener set in playSong.
			return mp.isPlaying() ? 100 : mStatus.buffering_progress;
		}

		@Override
		public int getDuration() throws DeadObjectException {
			if (mp.isPlaying() || mStatus.status == 1) {
				return mp.getDuration();
			}
			return 0;
		}

		// Removes songs from the queue and from the stored playlist while keeping mPosition on the
		// same song. Example: playing index 5 with songs at indexes 1 and 3 deleted gives
		// lRemovedBefore 2 and mPosition 3. If the playing song is among those deleted, the song
		// now at that index plays, clamped to the last one, or playback stops when the queue is
		// empty.
		@Override
		public void deleteFromQueue(int[] pSongs) throws RemoteException {
			if (mPlaylist != null) {
				boolean lPlayingDeletedFlag = false;
				for (int lCnt1 = 0; lCnt1 < pSongs.length; ++lCnt1) {
					if (pSongs[lCnt1] == mStatus.song_id) {
						lPlayingDeletedFlag = true;
						break;
					}
				}

				int lRemovedBefore = 0;
				for (int lCnt2 = 0; lCnt2 < mPosition && lCnt2 < mPlaylist.getCount(); ++lCnt2) {
					Song lSong = mPlaylist.getSong(PelvaZoMPD.this, lCnt2);
					if (lSong != null) {
						for (int lCnt1 = 0; lCnt1 < pSongs.length; ++lCnt1) {
							if (pSongs[lCnt1] == lSong.song_id) {
								++lRemovedBefore;
								break;
							}
						}
					}
				}

				MediaStoreUtils.removeSongsFromPlaylist(PelvaZoMPD.this, pSongs, mPlaylist.getId());
				mPlaylist.delete(pSongs);
				mPosition -= lRemovedBefore;

				if (lPlayingDeletedFlag) {
					if (mPlaylist.getCount() > 0) {
						if (mPosition >= mPlaylist.getCount()) {
							mPosition = mPlaylist.getCount() - 1;
						}

						playSongPosition(mPosition);
					} else {
						stop();
					}
				}
			}
		}

		@Override
		public boolean getRepeat() throws RemoteException {
			// The repeat flag lives in the same preferences file that nextSong and prevSong read.
			SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
			return settings.getBoolean("repeat", false);
		}

		@Override
		public void setRepeat(boolean repeat) throws RemoteException {
			SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
			SharedPreferences.Editor ed = settings.edit();
			ed.putBoolean("repeat", repeat);
			ed.commit();
		}

		@Override
		public void shuffleAllSongs() throws RemoteException {
			// Shuffles all songs: random order, empty filter, position 0, startedFrom 1.
			startPlaying(0, 0, 0, true, "", 0, 0, 1);
		}

	};

	/**
	 * Pauses when a wired headset is unplugged (state 0), when a Bluetooth headset drops from
	 * state 2 to 0, or when audio becomes noisy. A missing wired state defaults to 1, which does
	 * not pause.
	 */
	private final BroadcastReceiver mHeadsetPluggedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!mHeadsetStickyIgnored) {
				mHeadsetStickyIgnored = true;
				return;
			}

			Log.e("PelvaZo", "Headset plug state changed: " + intent.getAction());
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				int state = intent.getIntExtra("state", 1);
				if (0 == state) {
					Log.d("PelvaZo", "Pausing due to headset removal");
					pauseIfPlaying();
				}
			} else if (ACTION_BT_HEADSET_CHANGED.equals(intent.getAction())) {
				// Bluetooth
				int state = intent.getIntExtra(EXTRA_BT_HEADSET_STATE, -1);
				int prevState = intent.getIntExtra(EXTRA_BT_HEADSET_PREVIOUS_STATE, -1);
				Log.e("PelvaZo", "New BT state: " + state + ", prev: " + prevState);
				// disconnected after having been connected
				if ((0 == state) && (2 == prevState)) {
					Log.e("PelvaZo", "Pausing due to BT headset removal");
					pauseIfPlaying();
				}
			} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				Log.d("PelvaZo", "Pausing due to ACTION_AUDIO_BECOMING_NOISY");
				pauseIfPlaying();
			}
		}
	};

	private final BroadcastReceiver mAndroidPlayerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_STOCK_MUSIC_SERVICE_COMMAND.equals(intent.getAction())
					&& EXTRA_STOCK_MUSIC_PAUSE.equals(intent.getStringExtra(EXTRA_STOCK_MUSIC_COMMAND))) {
				Log.d("PelvaZo", "Pausing due to pause request on standard intent");
				pauseIfPlaying();
			}
		}
	};

	/**
	 * Set only when mVoiceCommandReceiver paused playback, so the stop event resumes nothing it
	 * did not pause.
	 */
	private boolean mPausedDuringVCmd = false;

	private final BroadcastReceiver mVoiceCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_VOICE_COMMAND_STARTED.equals(intent.getAction())) {
				// Stations are stopped rather than paused. Both cases publish status 1, and the
				// stop event checks for that status before resuming.
				if ((mStatus.status == 0) && mp.isPlaying()) {
					mPausedDuringVCmd = true;
					if (mCurStation != null)
						stopPlayingAnyway();
					else
						mp.pause();
					mStatus.status = 1;
					notifyStatusChanged();
					NotificationUtilities.showNotification(PelvaZoMPD.this, mStatus, false);
				}
			} else if (ACTION_VOICE_COMMAND_STOPPED.equals(intent.getAction())) {
				if (mPausedDuringVCmd && (mStatus.status == 1)) {
					mPausedDuringVCmd = false;
					if (mCurStation != null)
						playShoutcastStation(mCurStation);
					else {
						mp.start();
						mStatus.status = 0;
						notifyStatusChanged();
						NotificationUtilities.showNotification(PelvaZoMPD.this, mStatus, false);
					}
				}
			}
		}
	};

	/**
	 * Runs every 500 ms from the first onStart. In mode 2, a position unchanged since the last
	 * poll turns status 0 into 6, and movement turns 6 back into 0. Removing before reposting
	 * keeps a single pending copy even when onStart posts it again.
	 */
	private final Runnable mShoutcastWatcher = new Runnable() {
		private int mLastPosition = 0;

		@Override
		public void run() {

			// a stream whose position stops moving is buffering
			if (mStatus.mode == 2) {

				if (mp.isPlaying()) {
					int current = mp.getCurrentPosition();
					if (mLastPosition == current && mStatus.status == 0) {
						mStatus.status = 6;
						notifyStatusChanged();
					} else if (mLastPosition != current && mStatus.status == 6) {
						mStatus.status = 0;
						notifyStatusChanged();
					}

					mLastPosition = current;
				}

			}

			// check every 1/2 second

			mHandler.removeCallbacks(mShoutcastWatcher);
			mHandler.postDelayed(mShoutcastWatcher, 500);
		}
	};

	/**
	 * Only streamed songs react. Turning airplane mode on pauses and remembers it; turning it off
	 * resumes only what it paused. For other songs the flag is cleared, so tryStop is no longer
	 * held back.
	 */
	private final BroadcastReceiver mAirplandeModeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				boolean airplaneMode = intent.getExtras().getBoolean("state", false);

				if (mStatus.getSong().isStreaming()) {
					if (airplaneMode) {
						mPausedDuringAirplaneMode = true;
						pauseIfPlaying();
					} else if (mPausedDuringAirplaneMode) {
						mPausedDuringAirplaneMode = false;
						mp.start();
						mStatus.status = 0;
						notifyStatusChanged();
						NotificationUtilities.showNotification(PelvaZoMPD.this, mStatus, false);
					}
				} else {
					mPausedDuringAirplaneMode = false;
				}
			}

		}

	};

	/**
	 * Answers a Bluetooth play-status query with "playing" for status 0 and 6, and "paused" for
	 * every other status, along with the current song details.
	 */
	private BroadcastReceiver mBTPlayStatusReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("PelvaZo", "Receiving BT AVRCP Broadcast Event");
			String status;
			switch (mStatus.status) {
			case 0:
			case 6:
				status = "playing";
				break;
			case 1:
				status = "paused";
				break;
			default:
				status = "paused";
				break;
			}
			sendAVRCPBroadcast("com.android.music.playstatus", status, mStatus);
		}

	};

	/**
	 * Marks the service as bound, so tryStop leaves it running until onUnbind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.e("PelvaZo", "MPD - Activity binding");
		isBinded = true;
		return mBinder;
	}

	/**
	 * Installs the crash handler, the audio helpers and the wifi lock, then restores any saved
	 * state, which may start playback, before registering the receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// The check is by class name, so once the PelvaZo handler is installed it no longer
		// matches. A re-created service therefore never wraps its own handler a second time. The
		// old handler is passed in so it can still be called.
		if (Thread.getDefaultUncaughtExceptionHandler().getClass().getCanonicalName().startsWith("com.android.internal.os.RuntimeInit.")) {
			// only intercept uncaught exceptions if the default handler is
			// registered
			Thread.setDefaultUncaughtExceptionHandler(new TWUncaughtExceptionHandler(PelvaZoMPD.this, Thread.getDefaultUncaughtExceptionHandler()));
		}

		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mCallRec = new ActiveCallReceiver(this, mCallStartEndListener);
		mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock("PelvaZo");

		// Audio focus handling exists only from API level 8. Below that, sAudioFocusManager stays
		// null and requestAudioFocus does nothing.
		if (AndroidUtils.getAPINumber() >= 8) {
			sAudioFocusManager = new AudioFocusManager(mAudioMgr, this);
		}

		restoreState(); // state of the activity

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(ACTION_BT_HEADSET_CHANGED);
		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(mHeadsetPluggedReceiver, intentFilter);
		registerReceiver(mAndroidPlayerReceiver, new IntentFilter(ACTION_STOCK_MUSIC_SERVICE_COMMAND));

		IntentFilter vcmdIntentFilter = new IntentFilter(ACTION_VOICE_COMMAND_STARTED);
		vcmdIntentFilter.addAction(ACTION_VOICE_COMMAND_STOPPED);
		registerReceiver(mVoiceCommandReceiver, vcmdIntentFilter);

		IntentFilter sDcard = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: data URI, so the filter needs this scheme to match.
		// The bad-removal action added next shares the same filter.
		sDcard.addDataScheme("file");
		sDcard.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		registerReceiver(mSdCardRemovedReceiver, sDcard);

		IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(mAirplandeModeReceiver, airplaneFilter);

		mComponentName = new ComponentName(getPackageName(), "com.motorola.cmp.receiver.HeadsetButtonReceiver");
		MediaButtonManager.getInstance().register(mAudioMgr, mComponentName);

		registerReceiver(mBTPlayStatusReciever, new IntentFilter("android.bluetooth.intent.BLUETOOTH_GET_PLAY_STATUS"));
	}

	/**
	 * Returns true, so later binds arrive through onRebind. Outside the storage-error case (mode 0
	 * or 1 with status 5), it only restarts the idle timer; in that case it tries to stop at once.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.e("PelvaZo", "MPD - All activities unbound.");
		isBinded = false;
		// start observing service state

		if (((mStatus.mode != 1) && (mStatus.mode != 0)) || (mStatus.status != 5)) {
			resetInactiveTimer();
		} else {
			Log.d("Pelvazo", "Stopping service due to local mode and sd card error.");
			tryStop();
		}

		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.e("PelvaZo", "MPD - Activity binding");

		isBinded = true;
	}

	/**
	 * Turn off all the functionality of the service and stop it if there is
	 * nothing going on.
	 */
	public boolean tryStop() {
		// Stops only when the service is unbound, not holding a call or airplane pause, and
		// isStatusStoppable agrees. Persistable states are saved first. Any exception is logged
		// and reported as not stopping.
		boolean stopping = false;
		try {
			if (isBinded) {
				stopping = false;
			} else if (mPausedDuringCall) {
				stopping = false;
			} else if (mPausedDuringAirplaneMode) {
				stopping = false;
			} else {
				boolean stoppable = isStatusStoppable();
				boolean persistable = isStatusPersistable();

				if (stoppable) {
					Log.d("PelvaZo", "PelvaZoMPD stopSelf() called");
					if (persistable) {
						persistState();
					}

					forceStop();
					stopping = true;
				}
			}
		} catch (Exception e) {
			Log.e("PelvaZo", "Exception in tryStop()", e);
			stopping = false;
		}
		return stopping;
	}

	/**
	 * Modes 0 and 3 can always stop. Mode 1 can stop for statuses 1, 2, 5, 9, 10 and 11; mode 2
	 * for statuses 2, 9 and 11. Any other mode or status, such as 0 or 6, keeps the service
	 * running.
	 */
	private boolean isStatusStoppable() {
		boolean stoppable = false;

		if (mStatus.mode == 0) {
			stoppable = true;
		} else if (mStatus.mode == 1) {

			switch (mStatus.status) {
			case 1:
			case 2:
			case 5:
			case 9:
			case 10:
			case 11:
				stoppable = true;
				break;
			default:
				stoppable = false;
				break;

			}

		} else if (mStatus.mode == 2) {
			switch (mStatus.status) {
			case 2:
			case 9:
			case 11:
				stoppable = true;
				break;
			default:
				stoppable = false;
				break;
			}
		} else if (mStatus.mode == 3) {
			stoppable = true;
		}

		return stoppable;
	}

	/**
	 * True for a paused song in mode 1, or a station in mode 2 with status 2 or 9. These are the
	 * only states tryStop saves before stopping.
	 */
	private boolean isStatusPersistable() {
		boolean persistable = false;
		persistable = (mStatus.mode == 1 && mStatus.status == 1)
				|| (mStatus.mode == 2 && (mStatus.status == 2 || mStatus.status == 9));
		return persistable;
	}

	/**
	 * Force the service to stop, ignoring any bound clients.
	 */
	private void forceStop() {
		// Drops the foreground notification and the wifi lock before stopSelf, ignoring bound
		// clients.
		Log.v("PelvaZo", "PelvaZoMPD forceStop() called");
		stopForeground(true);
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		stopSelf();
	}

	/**
	 * stop() runs first while the handler and player still exist. Each of the six receivers
	 * registered in onCreate is then unregistered, pending runnables are removed, clients are
	 * dropped and the player is released.
	 */
	@Override
	public void onDestroy() {
		stop();

		unregisterReceiver(mAndroidPlayerReceiver);
		unregisterReceiver(mHeadsetPluggedReceiver);
		unregisterReceiver(mVoiceCommandReceiver);
		unregisterReceiver(mSdCardRemovedReceiver);
		unregisterReceiver(mAirplandeModeReceiver);
		unregisterReceiver(mBTPlayStatusReciever);

		mCallRec.close();
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}

		mHandler.removeCallbacks(mPostTitleChange);
		mHandler.removeCallbacks(mStopInactive);
		mHandler.removeCallbacks(mShoutcastWatcher);
		mUpdateListeners.kill();
		mHandler.removeCallbacks(mSendInfoRunnable);
		mp.release();

		MediaButtonManager.getInstance().unregister(mAudioMgr, mComponentName);
	}

	/**
	 * Every start restarts the idle timer and the station watcher, then dispatches on the action
	 * and finally refreshes the widget and notification. Actions compared with equals on the
	 * constant handle a null action without a separate check.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		resetInactiveTimer();

		mHandler.post(mShoutcastWatcher);

		if (intent != null) {
			Log.e("PelvaZo", "Starting TunWikiMPD, action: " + intent.getAction());
			if (intent.getAction() != null && intent.getAction().equals(ACTION_HEADSET_SINGLE_CLICK)) {
				handleOnStartActionHeadsetSingleClick();
			} else if (ACTION_INVALIDATE_WIDGET.equals(intent.getAction())) {
				invalidateWidget();
			} else if (intent.getAction() != null && intent.getAction().equals(ACTION_HEADSET_DOUBLE_CLICK)) {
				handlOnStartActionHeadsetDoubleClick();
			} else if (ACTION_PLAY_PAUSE.equals(intent.getAction())) {
				handleOnStartActionPlayPause();
			} else if (intent.getAction() != null && intent.getAction().equals(ACTION_SKIP_NEXT)) {
				handlOnStartActionHeadsetSkipNext();
			} else if (intent.getAction() != null && intent.getAction().equals(ACTION_SKIP_PREV)) {
				handlOnStartActionHeadsetSkipPrev();
			} else if (intent.getAction() != null && intent.getAction().equals(ACTION_STOP)) {
				handlOnStartActionHeadsetStop();
			} else if (ACTION_PARTY_SHUFFLE.equals(intent.getAction())) {
				// Same shuffle as shuffleAllSongs, except the filter is null here instead of an
				// empty string.
				try {
					mBinder.startPlaying(0, 0, 0, true, null, 0, 0, 1);
				} catch (RemoteException e) {

				}
			} else if (ACTION_PAUSE_IF_PLAYING.equals(intent.getAction())) {
				pauseIfPlaying();
			} else if (ACTION_SWITCH_FM_RADIO.equals(intent.getAction())) {
				boolean active = intent.getBooleanExtra(EXTRA_FM_ACTIVE, false);
				setFMPlayerStatus(active);

			}
		}

		invalidateNotifications();
	}

	/**
	 * Asks FMControllerService to stop by sending it a start intent with the stop action.
	 */
	private void stopFMPlayer() {
		// notify FMControllerService about the incoming MODE
		Intent stopFM = new Intent(this, FMControllerService.class);
		stopFM.setAction("com.motorola.cmp.fm.ACTION_STOP");
		startService(stopFM);
	}

	/**
	 * In FM mode the stop action mutes FM. Otherwise it stops only when status is 0, 1 or 6.
	 */
	private void handlOnStartActionHeadsetStop() {
		if (mStatus.mode == 3) {
			Intent i = new Intent(this, FMControllerService.class);
			i.setAction("pelvazo.intent.action.FM_MUTE");
			startService(i);
		} else {
			if (mStatus.status == 1 || mStatus.status == 0 || mStatus.status == 6) {
				stop();
			}
		}

	}

	private void handlOnStartActionHeadsetSkipPrev() {
		if (mStatus.mode == 3) {
			Intent i = new Intent(this, FMControllerService.class);
			i.setAction("pelvazo.intent.action.FM_SEEK_DOWN");
			startService(i);
		} else {
			if (mStatus.status == 1 || mStatus.status == 0) {
				prevSong();
			}
		}
	}

	private void handlOnStartActionHeadsetSkipNext() {
		if (mStatus.mode == 3) {
			Intent i = new Intent(this, FMControllerService.class);
			i.setAction("pelvazo.intent.action.FM_SEEK_UP");
			startService(i);
		} else {
			if (mStatus.status == 1 || mStatus.status == 0) {
				nextSong();
			}
		}
	}

	private void handlOnStartActionHeadsetDoubleClick() {
		if (mStatus.mode == 3) {
			Intent i = new Intent(this, FMControllerService.class);
			i.setAction("pelvazo.intent.action.FM_MUTE");
			startService(i);
		} else {
			if (mStatus.status == 1 || mStatus.status == 0) {
				nextSong();
			}
		}
	}

	/**
	 * In FM mode this mutes FM. Statuses 0 and 1 toggle through pause(). A stopped station
	 * restarts. Status 2 or 3 in mode 0 or 1 starts a full shuffle. Nothing happens while a call
	 * blocks playback.
	 */
	private void handleOnStartActionPlayPause() {
		if (checkPlaybackPermissions()) {
			if (mStatus.mode == 3) {
				Intent i = new Intent(this, FMControllerService.class);
				i.setAction("pelvazo.intent.action.FM_MUTE");
				startService(i);
			} else {
				if (mStatus.status == 1 || mStatus.status == 0) {
					pause();
				} else if (mStatus.status == 2 && mStatus.mode == 2 && mCurStation != null) {
					playShoutcastStation(mCurStation);
				} else if ((mStatus.status == 2 || mStatus.status == 3)
						&& (mStatus.mode == 0 || mStatus.mode == 1)) {
					try {
						mBinder.startPlaying(0, 0, 0, true, null, 0, 0, 1);
					} catch (RemoteException e) {
					}
				}
			}
		}
	}

	/**
	 * Like play/pause, but with no shuffle fallback and no call check at this level.
	 */
	private void handleOnStartActionHeadsetSingleClick() {
		if (mStatus.mode == 3) {
			Intent i = new Intent(this, FMControllerService.class);
			i.setAction("pelvazo.intent.action.FM_MUTE");
			startService(i);
		} else {
			if (mStatus.status == 1 || mStatus.status == 0) {
				pause();
			} else if (mStatus.status == 2 && mStatus.mode == 2 && mCurStation != null) {
				playShoutcastStation(mCurStation);
			}
		}
	}

	/**
	 * Pushes the current status to the lyric widget.
	 */
	private void invalidateWidget() {
		LyricWidgetProvider p = new LyricWidgetProvider();
		p.updateWidget(this, mStatus);
	}

	/**
	 * Broadcasts only on a real change, so repeated calls with the same mode stay silent.
	 */
	private void setMode(int newMode) {
		int prev = mStatus.mode;
		mStatus.mode = newMode;
		if (prev != newMode) {
			Intent i = new Intent(INTENT_MODE_CHANGED);
			i.putExtra(EXTRA_NEW_MODE, newMode);
			sendBroadcast(i);
		}
	}

	/**
	 * Switching FM on stops a station or pauses a song, then sets mode 3 and status 0. Switching
	 * it off sets mode 0 and status 2. Runtime exceptions during the pause are swallowed, so the
	 * mode still changes.
	 */
	public void setFMPlayerStatus(boolean active) {

		if (active) {
			if (mStatus.status == 0) {
				try {
					if (mStatus.mode == 1 && mp.isPlaying()) {
						pause();
					} else if (mStatus.mode == 2) {
						stop();
						tryStop();
					}
				} catch (RuntimeException e) {
				}
			}
			if (mStatus.status == 6) {
				stop();
				tryStop();
			}
			pauseIfPlaying();
			setMode(3);
			mStatus.status = 0;
		} else {
			setMode(0);
			mStatus.status = 2;
		}

	}

	/**
	 * Acts only while the player runs. Stations are stopped, FM mode stops the FM service, and
	 * songs are paused with status 1 and the foreground notification removed.
	 */
	@Override
	public void pauseIfPlaying() {
		if (mp.isPlaying()) {
			if (mCurStation != null) {
				stop();
			} else if (mStatus.mode == 3) {
				stopFMPlayer();
			} else {
				mStatus.status = 1;

				mp.pause();
				stopForeground(true);
				notifyStatusChanged();
			}
		}
	}

	/**
	 * Plays from the start, not paused, as a first attempt, with asynchronous preparation.
	 */
	private void playSong(Song song) {
		playSong(song, 0, false, false, true);
	}

	private void requestAudioFocus() {
		if (sAudioFocusManager != null) {
			sAudioFocusManager.requestAudioFocus();
		}
	}

	/**
	 * Replaces mStatus and the player for one song and starts preparing it. pos is a seek offset
	 * in ms, paused prepares without starting, isRetry limits the IllegalStateException retry to
	 * one, and async chooses prepareAsync with a callback over a blocking prepare. A set cancel
	 * flag is consumed and nothing is loaded. The method is synchronized, so calls from the
	 * station thread and the main thread do not interleave.
	 */
	private synchronized void playSong(final Song song, final int pos, final boolean paused, boolean isRetry, final boolean async) {

		// When paused is set, the call check is skipped, so a saved paused song can be loaded
		// during a call.
		if (!paused && !checkPlaybackPermissions())
			return;

		if (Song.isLocal(song.song_type) && !checkExternalStorageAvailability())
			return;

		// MTP
		if (Song.isLocal(song.song_type)) {
			// Increments the use count of local songs when MTP is enabled. Any failure is only
			// logged, so playback goes on.
			try {
				if (MTPUtils.isEnabled(this)) {
					MTPUtils.incrementUseCount(getApplicationContext(), song.song_id, null);
				} else {
					Log.d("PelvaZo", "MTP disabled");
				}
			} catch (Exception e) {
				Log.d("PelvaZo", "MTP exception", e);
			}
		}

		// In FM mode, tells the FM controller to switch over to this service.
		notifyFMController();

		try {
			Log.v("PelvaZo", "PelvaZoMPD trying to play:" + song.path + ", " + pos + ", " + (paused ? "" : " not") + " paused");
			if (mPlaybackCancelled) {
				Log.d("PelvaZo", "MPD - cancelling plaback in playSong() because cancel flag set");
				mPlaybackCancelled = false;
			} else {

				// The new status copies the song's metadata. Mode and status are set further down
				// according to the kind of song.
				MPDStatus newStatus = new MPDStatus();
				newStatus.song_id = song.song_id;
				newStatus.artist = song.artist;
				newStatus.title = song.title;
				newStatus.album = song.album;
				newStatus.path = song.path;
				newStatus.album_id = song.album_id;
				newStatus.artist_id = song.artist_id;
				newStatus.song_type = song.song_type;
				newStatus.position = pos;
				newStatus.album_art_url = song.album_art_url;
				newStatus.useDB = song.useDB;
				newStatus.startedFrom = song.startedFrom;

				// Releasing and replacing the player also drops every listener set on the old one.
				if (mp != null) {
					if (mp.isPlaying())
						mp.stop();
					mp.release();
				}
				mStatus = newStatus;
				mp = new SafeMediaPlayer();

				// Focus is not requested again while the focus manager is ducking.
				if ((sAudioFocusManager != null) && !sAudioFocusManager.isDucking()) {
					requestAudioFocus();
				}

				Uri playableUri = null;

				// A null path goes to the IOException handler below, which publishes status 9, or
				// 5 when storage is gone.
				if (song.path == null) {
					throw new IOException("Invalid path");
				} else {
					try {
						if (song.path.startsWith("content://")) {
							playableUri = Uri.parse(song.path);
							Log.d("PelvaZo", "SETTING DATA SOURCE TO: " + playableUri);
							mp.setDataSource(this, playableUri);
						} else {
							playableUri = Uri.parse(song.path);
							Log.d("PelvaZo", "SETTING DATA SOURCE TO: " + song.path);
							mp.setDataSource(song.path);
						}
					} catch (IOException e) {
						Log.e("PelvaZo", "Caught IO Exception", e);
						String errorMessage = e.getMessage();
						if (null == errorMessage) {
							throw e;
						}
						// An IOException message of the form drmstatus=<code> is parsed. Code 270
						// renames the track through the wrapper and loading continues. Any other
						// code, a different message or a null message is rethrown.
						String parsed[] = e.getMessage().split("=");
						if (parsed != null && parsed[0].compareTo("drmstatus") == 0) {
							int code = Integer.parseInt(parsed[1]);
							// DRM licence of the song has expired
							if (code == 270) {
								MotoSKTWrapper.replaceTitle2ExpiredTitle(this, playableUri, song.title);
							} else {
								throw e;
							}
						} else {
							throw e;
						}
					}
				}

				// Stations and remote files start in status 6 and record buffering progress. Local
				// files are set directly to 0, or to 1 when paused, before preparation. Only
				// stations take the wifi lock, which is released in forceStop, onDestroy, on
				// final completion and when a song that is not a station is played.
				if (!song.isShoutCast() && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				if (song.isShoutCast()) {
					mStatus.status = 6;
					setMode(2);
					mStatus.useDB = false;
					if (!mWifiLock.isHeld()) {
						mWifiLock.acquire();
					}
					if (mCurStation != null) {
						mStatus.radio_station_name = mCurStation.name;
					}

					// Buffering progress recorded here is what getBufferingPercentage reports
					// while the player is not yet running.
					mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int cache) {
							mStatus.buffering_progress = cache;
						}
					});

					notifyStatusChanged();
				} else if (song.isRemoteFile()) {
					setMode(1);
					mStatus.status = 6;
					mStatus.useDB = false;

					mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int cache) {
							mStatus.buffering_progress = cache;
						}
					});

					notifyStatusChanged();
				} else {
					setMode(1);
					if (paused) {
						mStatus.status = 1;
					} else {
						mStatus.status = 0;
					}
				}

				// Stops and resets the failing player, then claims two cases. A server-died error
				// with storage gone is claimed, leaving the status set by
				// checkExternalStorageAvailability. An unknown error while playing a queue
				// detaches the listener from the current player and drops the song through
				// handlePlaybackError. For every other error it returns false, and the player then
				// calls the completion listener.
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(final MediaPlayer mp, final int what, final int extra) {
						Log.d("PelvaZo", "MP Error Handler:" + what + "," + extra);
						try {
							if (mp.isPlaying()) {
								mp.stop();
							}
							mp.reset();
						} catch (Exception e) {
							// ignore errors
						}

						boolean handled = false;
						// check for sd card error
						if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && mCurStation == null
								&& mPlaylist != null && !checkExternalStorageAvailability()) {
							// this means the sd card was removed, so we catch
							// this instead with the isExternalMediaMounted
							// check in playSong
							handled = true;
						} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && mCurStation == null
								&& mPlaylist != null) {

							PelvaZoMPD.this.mp.setOnErrorListener(null);
							handlePlaybackError(extra);
							handled = true;
						}
						return handled;
					}

				});

				// Publishes status 4 first. With a queue and no station, nextSong handles the next
				// song, repeat or the end. With a station, the stream restarts until the attempt
				// limit. Otherwise playback finishes with status 3 and the service tries to stop.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						Log.d("PelvaZo", "MPD - MediaPlayer finished");

						mStatus.status = 4;
						notifyStatusChanged();

						// mPosition + 1 <= count holds for every valid index, so nextSong handles
						// the end of the queue itself.
						if ((mCurStation == null) && (mPlaylist != null) && (mPosition + 1 <= mPlaylist.getCount())) {
							nextSong();
						} else if (mCurStation != null) {
							// shoutcast
							++mConnAttempts;

							if (mConnAttempts > MAX_CONNECTION_ATTEMPTS) {
								// probably lost connection
								sendBroadcast(new Intent(INTENT_PLAYLIST_FINISHED));
								NotificationUtilities.cancelPlayingNotification(PelvaZoMPD.this);
								stopForeground(true);
								mStatus.status = 3;
								notifyStatusChanged();
								if (mWifiLock.isHeld()) {
									mWifiLock.release();
								}
								Toast.makeText(PelvaZoMPD.this, R.string.communications_error, Toast.LENGTH_LONG).show();
								tryStop();
							} else {
								playShoutcastStation(mCurStation);

								// decrement in a little bit
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										--mConnAttempts;
									}
								}, CONNECTION_RESET_MS);

							}
						} else {
							sendBroadcast(new Intent(INTENT_PLAYLIST_FINISHED));
							NotificationUtilities.cancelPlayingNotification(PelvaZoMPD.this);
							stopForeground(true);
							mStatus.status = 3;
							notifyStatusChanged();
							if (mWifiLock.isHeld()) {
								mWifiLock.release();
							}
							tryStop();
						}
					}
				});

				// New songs prepare asynchronously. restoreSong passes async false, so it prepares
				// in place and calls handlePrepared directly.
				if (async) {
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							handlePrepared(pos, paused);
						}

					});
					mp.prepareAsync();
				} else {
					mp.setOnPreparedListener(null);
					mp.prepare();
					handlePrepared(pos, paused);
				}
			}
		} catch (IOException e) {
			// A load failure resets the player and publishes status 9, or 5 when a local song's
			// storage is gone. postResetStatus clears it after 4 s if nothing else has changed it
			// meanwhile.
			Log.e(getString(R.string.app_name), "while loading song.", e);
			mp.reset(); // reset media player and try to recover.
			int status = 9;
			if (mStatus.isLocal() && !com.motorola.cmp.common.AndroidUtils.hasStorage(false)) {
				status = 5;
			}
			mStatus.status = status;
			notifyStatusChanged();
			postResetStatus(status);
		} catch (IllegalStateException e) {
			// Retries the whole load once with isRetry set. A second IllegalStateException is only
			// logged.
			Log.e(getString(R.string.app_name), "while loading song.", e);
			if (!isRetry) {
				playSong(song, pos, paused, true, async);
			}
		}

	}

	/**
	 * When storage is missing, publishes a cleared status with status 5 and returns false. Callers
	 * return immediately, so this check is also what reports the error.
	 */
	private boolean checkExternalStorageAvailability() {
		if (!com.motorola.cmp.common.AndroidUtils.hasStorage(false)) {
			Log.e("PelvaZo", "External storage state: " + Environment.getExternalStorageState());

			mStatus.clear();
			mStatus.status = 5;
			notifyStatusChanged();

			return false;
		}
		return true;
	}

	/**
	 * Drops the failing song at mPosition and continues with the song that now sits at that index.
	 * Example: with five songs, a failure at index 2 leaves four, mPosition steps back to 1, and
	 * nextSong plays the new index 2. A failure at index 4 leaves mPosition equal to count, so the
	 * queue and station are cleared and status 11 (extra -4) or 10 shows for 2 s.
	 */
	private void handlePlaybackError(final int extra) {
		// remove the song from the playlist in case it was mistakenly
		// added
		try {
			mPlaylist.delete(new int[] { mPlaylist.getSong(this, mPosition).song_id });
		} catch (Exception e1) {
			Log.e(getString(R.string.app_name), "exception removing song", e1);
		}
		final boolean lastSong = (mPosition == mPlaylist.getCount());
		if (!lastSong && mPlaylist.getCount() > 0) {
			--mPosition;
			nextSong();
		} else {
			mPosition = 0;
			mPlaylist = null;
			mCurStation = null;
			mStatus.clear();

			if (extra == -4) {
				mStatus.status = 11;
			} else {
				mStatus.status = 10;
			}
			stopForeground(true);
			notifyStatusChanged();

			// clear the status in a few seconds
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mStatus.clear();
					notifyStatusChanged();
				}
			}, 2000);

		}
	}

	/**
	 * In FM mode, sends the FM controller the switch action so it hands playback over.
	 */
	private void notifyFMController() {
		if (mStatus.mode == 3) {
			Intent i = new Intent(this, FMControllerService.class);
			i.setAction("pelvazo.intent.action.SWITCH_MPD");
			startService(i);
		}
	}

	/**
	 * Runs once the player is prepared. A cancel request resets the player and leaves status 2
	 * without publishing it. Otherwise it seeks to pos, then either stays paused with status 1 or
	 * starts in the foreground with status 0, records the duration, and schedules sendInfo 5 s
	 * later in place of any pending one.
	 */
	private void handlePrepared(int pos, boolean paused) {
		if (mPlaybackCancelled) {
			Log.d("PelvaZo", "MPD - Not starting song because playback is canceled");
			mPlaybackCancelled = false;
			mStatus.status = 2;
			try {
				mp.reset();
			} catch (Exception e) {
			}
		} else {

			if (pos > 0) {
				mp.seekTo(pos);
			}

			if (paused) {
				Log.v("PelvaZo", "MPD - Not starting song, is paused");
				mStatus.status = 1;
			} else {
				Log.v("PelvaZo", "MPD - Starting song, is not paused");

				mp.start();
				mStatus.status = 0;

				startForeground(NotificationUtilities.PLAY_NOTIFY_ID, NotificationUtilities.getMpdNotification(this, mStatus, true));
			}

			mStatus.duration = mp.getDuration();
			notifyStatusChanged();

			mHandler.removeCallbacks(mSendInfoRunnable);
			mHandler.postDelayed(mSendInfoRunnable, 5000L);
		}
	}

	/**
	 * Plays the queue entry at position after the storage check. A missing queue or a null entry
	 * clears the status instead.
	 */
	private void playSongPosition(int position) {
		if (mPlaylist == null) {
			mStatus.clear();
			notifyStatusChanged();
		} else {
			if (!checkExternalStorageAvailability())
				return;

			Log.v("PelvaZo", "MPD - playingSongPosition(" + position + ")");

			mPosition = position;

			Song s = mPlaylist.getSong(this, mPosition);
			if (s != null) {
				playSong(s);
			} else {
				mStatus.clear();
				notifyStatusChanged();
			}
		}
	}

	/**
	 * Does nothing during station playback, without a queue, without storage, or while a call
	 * blocks playback. Past the last entry it wraps to 0 when repeat is set; otherwise it stops
	 * with status 3 and tries to stop the service. Example: with a count of 3, mPosition 2 becomes
	 * 3, which equals the count and marks the end.
	 */
	private void nextSong() {
		Log.v("PelvaZo", "MPD - nextSong() called");
		if (mCurStation != null || mPlaylist == null || !checkExternalStorageAvailability() || !checkPlaybackPermissions()) {
			// we are shoutcasting or there's no songs...
			return;
		} else {

			mPosition++;

			final boolean lastSong = (mPosition == mPlaylist.getCount());
			if (lastSong) {
				SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
				boolean repeat = settings.getBoolean("repeat", false);
				if (repeat) {
					playSongPosition(0);
				} else {
					stopPlayingAnyway();
					mStatus.status = 3;
					NotificationUtilities.cancelPlayingNotification(this);
					stopForeground(true);
					notifyStatusChanged();
					tryStop();
				}
			} else {
				// this is really an error that should never happen
				if (mPosition > mPlaylist.getCount()) {
					stopPlayingAnyway();
					mStatus.status = 3;
					NotificationUtilities.cancelPlayingNotification(this);
					stopForeground(true);
					notifyStatusChanged();
					tryStop();
				} else {
					playSongPosition(mPosition);
				}
			}
		}
	}

	private void skipForward() {
		nextSong();
	}

	/**
	 * Within the first 5 s of a song, moves to the previous entry, or wraps to the last one at
	 * index 0 when repeat is set. Later in the song, or at index 0 without repeat, it restarts the
	 * current song. Example: at 3 s on index 2 it plays index 1; at 7 s it seeks to 0. Exceptions
	 * are logged.
	 */
	private void prevSong() {
		Log.v("PelvaZo", "MPD - prevSong() called");
		if (mCurStation != null || !checkExternalStorageAvailability() || !checkPlaybackPermissions()) {
			return;
		}
		try {

			SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
			boolean repeat = settings.getBoolean("repeat", false);

			if (mp.getCurrentPosition() < PREV_PLAYBACK_DELAY && mPosition >= 1) {
				--mPosition;
				playSongPosition(mPosition);
			} else if (mp.getCurrentPosition() < PREV_PLAYBACK_DELAY && mPosition == 0 && repeat) {
				playSongPosition(mPlaylist.getCount() - 1);
			} else {
				mp.seekTo(0);
			}
		} catch (Exception e) {
			Log.e("PelvaZo", "Exception going back", e);
		}

	}

	/**
	 * Cancels a pending title change, resets the queue index to 0, removes the notification, stops
	 * the player and relay, and publishes status 2. Stopping during status 6 sets the cancel flag,
	 * so a load still in progress does not start.
	 */
	private void stop() {
		mHandler.removeCallbacks(mPostTitleChange);

		mPosition = 0;
		NotificationUtilities.cancelPlayingNotification(this);
		stopForeground(true);

		stopIfPlaying();

		if (mStatus.status == 6) {
			Log.d("PelvaZo", "MPD - Stopped while buffering, cancelling playback flag set");
			mPlaybackCancelled = true;
		}

		mStatus.status = 2;
		notifyStatusChanged();
	}

	/**
	 * Stops the player only when it reports playing, swallowing any error. The relay is stopped
	 * either way.
	 */
	private void stopIfPlaying() {
		try {
			if (mp.isPlaying()) {
				mp.stop();
			}
		} catch (Exception e) {
		}
		if (mServer != null) {
			mServer.stop();
		}

	}

	/**
	 * Like stopIfPlaying, but calls stop on the player unconditionally and ignores errors from a
	 * player that cannot stop.
	 */
	private void stopPlayingAnyway() {
		try {
			mp.stop();
		} catch (Exception e) {
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * Toggles by status. Status 0 pauses a song or stops a station. Status 1 resumes in the
	 * foreground after requesting focus. Status 2 restarts the station or replays mPosition. Other
	 * statuses only refresh the notification. A blocked call in status 1 or 2 returns before the
	 * refresh.
	 */
	private void pause() {
		Log.v("PelvaZo", "MPD - pause() called");
		switch (mStatus.status) {
		case 0:
			Log.v("PelvaZo", "MPD - currently playing, so pausing");

			// rebuffer stations
			if (mCurStation != null) {
				stop();
			} else {
				try {
					mp.pause();
					mStatus.status = 1;

					stopForeground(true);
					notifyStatusChanged();
					resetInactiveTimer();
				} catch (Exception e) {
					Log.e(getClass().getName(), "error pausing media player", e);
				}
			}
			break;

		case 1:
			if (checkPlaybackPermissions()) {
				Log.v("PelvaZo", "MPD - already paused, so resume play");
				try {
					requestAudioFocus();
					mp.start();

					startForeground(NotificationUtilities.PLAY_NOTIFY_ID, NotificationUtilities.getMpdNotification(this, mStatus, true));
					mStatus.status = 0;
					notifyStatusChanged();
					notifyFMController();
				} catch (Exception e) {
					Log.e(getClass().getName(), "error unpausing media player", e);
				}
			} else {
				return;
			}
			break;

		case 2:
			if (checkPlaybackPermissions()) {
				Log.v("PelvaZo", "MPD - stopped in shoutcast mode, so restart shoutcast");

				requestAudioFocus();

				if (mCurStation != null) {

					playShoutcastStation(mCurStation);
				} else {
					playSongPosition(mPosition);
				}
			} else {
				return;
			}
			break;

		}

		NotificationUtilities.showNotification(this, mStatus, false);
	}

	/**
	 * Status 4 skips only the widget refresh. A widget error is logged, so the notification is
	 * still shown.
	 */
	private void invalidateNotifications() {
		if (mStatus.mode != 3) {
			// switch widgets invalidation off in FM mode
			// (otherwise it would display empty values!)
			try {
				if (mStatus.status != 4) {
					invalidateWidget();
				}
			} catch (Exception e) {
				Log.e(getString(R.string.app_name), "exception caught", e);
			}

			NotificationUtilities.showNotification(this, mStatus, false);
		}
	}

	/**
	 * Central publish step. Callers change mStatus first, then call this. Outside mode 3 it
	 * refreshes the widget and notification, restarts the idle timer, calls every client and sends
	 * the stock player-status broadcast.
	 */
	private void notifyStatusChanged() {
		if (mStatus.mode != 3) {
			invalidateNotifications();

			resetInactiveTimer();
			statusUpdated();

			dispatchAVRCPBroadcast(mStatus);
		}

		Log.v("PelvaZo", "MPD - Status Changed: " + mStatus.status);
	}

	/**
	 * Each client receives getStatus, which refreshes the live position and queue fields just
	 * before the call.
	 */
	private void statusUpdated() {
		synchronized (callbackLock) {
			// Broadcast to all clients the new value.
			final int N = mUpdateListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mUpdateListeners.getBroadcastItem(i).onStatusChanged(getStatus());
				} catch (RemoteException e) {
					// The RemoteCallbackList will take care of removing the
					// dead listeners.
				}
			}
			mUpdateListeners.finishBroadcast();
		}
	}

	/**
	 * Counts clients by opening and immediately closing a broadcast. The title change uses the
	 * count to tell the notification whether anyone is bound.
	 */
	private int getListenerCount() {
		synchronized (callbackLock) {
			final int N = mUpdateListeners.beginBroadcast();
			mUpdateListeners.finishBroadcast();
			return N;
		}
	}

	/**
	 * True if any client reports that it shows lyrics. A client whose call fails counts as not
	 * showing lyrics.
	 */
	private boolean isShowingLyrics() {
		synchronized (callbackLock) {
			// Ask all clients whether they show lyrics.
			final int N = mUpdateListeners.beginBroadcast();
			boolean rv = false;

			for (int i = 0; i < N; i++) {
				try {
					if (mUpdateListeners.getBroadcastItem(i).isShowingLyrics()) {
						rv = true;
					}
				} catch (RemoteException e) {
					// The RemoteCallbackList will take care of removing the
					// dead listeners.
				}
			}

			mUpdateListeners.finishBroadcast();
			return rv;
		}
	}

	/**
	 * Removing the pending shutdown first keeps a single one, so the 30 s always count from the
	 * latest call.
	 */
	private void resetInactiveTimer() {
		mHandler.removeCallbacks(mStopInactive);
		mHandler.postDelayed(mStopInactive, DELAY_INACTIVE_SHUTDOWN);
	}

	/**
	 * Static lock that serialises every begin/finish broadcast pair on mUpdateListeners.
	 */
	private final static Object callbackLock = new Object();

	/**
	 * Writes the live position and queue fields into mStatus itself and returns that object. While
	 * the player is stopped, position keeps its last value.
	 */
	private MPDStatus getStatus() {
		// If a media player is already playing, ask it for the current position
		if (mp != null && mp.isPlaying()) {
			mStatus.position = mp.getCurrentPosition();
		}

		if (mPlaylist != null) {
			mStatus.playlist_id = mPlaylist.getId();
			mStatus.playlist_position = mPosition;
		}

		return mStatus;
	}

	/**
	 * Lets other components read the shared status without binding. Before any playback, it is the
	 * default status created with the class.
	 */
	public static MPDStatus peekStatus() {
		return mStatus;
	}

	/**
	 * Pauses a playing song, publishes a fresh mode-2 status 6, replaces the relay, and then
	 * resolves the station URL and plays it on a new thread. A null URL or any failure publishes
	 * status 9, which is cleared after 4 s. Nothing happens while a call blocks playback.
	 */
	private void playShoutcastStation(final ShoutCastStation station) {
		if (checkPlaybackPermissions()) {
			if (mStatus.mode == 1 && mp.isPlaying()) {
				pause();
			}
			mStatus = new MPDStatus();
			mStatus.mode = 2;
			mStatus.radio_station_name = station.name;
			mStatus.status = 6;
			notifyStatusChanged();

			// open SC stream
			if (mServer != null) {
				mServer.stop();
			}
			mServer = new ShoutCastHttpServer(mStreamTitleChanged);
			notifyFMController();

			mCurStation = station;

			// The port is read on this thread before the worker starts, and the worker uses it
			// both for the station URL and for the relay address.
			final int serverPort = mServer.getPort();

			Thread t = new Thread() {
				@Override
				public void run() {
					super.run();

					MPDStatus newStatus = new MPDStatus();
					newStatus.mode = 2;
					newStatus.radio_station_name = station.name;
					newStatus.status = 6;

					PelvaZoMPD.mStatus = newStatus; // to be used by shoutcast
														// when saving incoming
														// track

					try {
						String url = station.getURL(serverPort);
						if (url == null) {
							PelvaZoMPD.mStatus.status = 9;
							notifyStatusChanged();
							postResetStatus(9);
						} else {
							Song s = new Song();
							s.radio_station_name = station.name;
							// The player reads from the local relay. The station URL is
							// URL-encoded after /url=, so its own ':' and '/' characters stay
							// inside the path.
							s.path = "http://127.0.0.1:" + serverPort + "/url=" + URLEncoder.encode(url, "UTF-8");
							s.song_type = 18;
							s.useDB = false;
							playSong(s);
						}
					} catch (Exception e) {
						Log.e("PelvaZo", "Error starting shoutcast", e);

						pauseIfPlaying();

						PelvaZoMPD.mStatus.status = 9;
						notifyStatusChanged();
						postResetStatus(9);
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Clears the status after 4 s only if it still holds status_code, so a newer state set in the
	 * meantime is kept.
	 */
	private void postResetStatus(final int status_code) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mStatus.status == status_code) {
					mStatus.clear();
					notifyStatusChanged();
				}
			}
		}, 4000);
	}

	// --------- STATE ------------
	private static class SaveState implements Serializable {
		/**
		 * Snapshot written by persistState and read by restoreState, mirroring the service fields
		 * of the same names. playbackPosition is the offset in ms for local songs. Changing this
		 * value, or the serialized form of the field classes, makes earlier saved state fail to
		 * deserialize.
		 */
		private static final long serialVersionUID = -3519493296428987410L;
		public MPDStatus status;
		public Playlist playlist;
		public int position = 0;
		public boolean pausedDuringCall = false;
		public boolean pausedDuringAirplaneMode = false;
		public int connAttempts = 0;
		public String incomingTitle;
		public long playbackPosition;
		public ShoutCastStation curStation;
	}

	/**
	 * Restores the state saved under KEY_STATE, passing true for the clearstore flag of
	 * AppStateDB.loadState.
	 */
	private void restoreState() {
		restoreState(KEY_STATE, true);
	}

	// restore the previously persisted state, if any
	private void restoreState(String key_name, boolean clearstore) {
		SaveState state = (SaveState) AppStateDB.loadState(this, key_name, clearstore);
		restoreState(state);
	}

	/**
	 * Copies every saved field back, then resumes. In mode 1, a paused song reloads paused at its
	 * saved offset, and any other status reloads from 0 and starts. In mode 2, an active station
	 * restarts. A null state leaves the defaults.
	 */
	private void restoreState(SaveState state) {
		if (state != null) {
			mStatus = state.status;
			mPlaylist = state.playlist;
			mPosition = state.position;
			mPausedDuringCall = state.pausedDuringCall;
			mPausedDuringAirplaneMode = state.pausedDuringAirplaneMode;
			mConnAttempts = state.connAttempts;
			mIncomingTitle = state.incomingTitle;
			mCurStation = state.curStation;

			long startPosition = 0;

			if (1 == mStatus.mode) {
				if (mStatus.status == 1) {
					startPosition = state.playbackPosition;
					restoreSong(startPosition, true);
				} else {
					restoreSong(startPosition, false);
				}
			} else if (2 == mStatus.mode) {
				if (mStatus.isStatusActive()) {
					playShoutcastStation(state.curStation);
				}
			}
		}
	}

	/**
	 * Rebuilds a Song from the restored status fields and loads it with synchronous preparation.
	 */
	private void restoreSong(long startPosition, boolean paused) {
		// if we're playing from the phone, pick up where
		// we left off
		Song song = new Song();
		song.song_id = mStatus.song_id;
		song.artist = mStatus.artist;
		song.title = mStatus.title;
		song.album = mStatus.album;
		song.path = mStatus.path;
		song.album_id = mStatus.album_id;
		song.artist_id = mStatus.artist_id;
		song.song_type = mStatus.song_type;
		song.album_art_url = mStatus.album_art_url;
		song.useDB = mStatus.useDB;
		song.startedFrom = mStatus.startedFrom;
		playSong(song, (int) startPosition, paused, false, false);
	}

	/**
	 * Clones the status, but keeps direct references to the queue and station. The offset is read
	 * only for local songs and stays 0 otherwise.
	 */
	private SaveState getCurrentState() {
		SaveState state = new SaveState();
		state.status = mStatus.clone();
		state.playlist = mPlaylist;
		state.position = mPosition;
		state.pausedDuringCall = mPausedDuringCall;
		state.pausedDuringAirplaneMode = mPausedDuringAirplaneMode;
		state.connAttempts = mConnAttempts;
		state.incomingTitle = mIncomingTitle;
		state.curStation = mCurStation;

		if (Song.isLocal(mStatus.song_type)) {
			state.playbackPosition = mp.getCurrentPosition();
		}
		return state;
	}

	private void persistState() {
		persistState(KEY_STATE);
	}

	/**
	 * A save failure is only logged, and the caller goes on to stop the service.
	 */
	private void persistState(String key_name) {
		SaveState state = getCurrentState();
		try {
			AppStateDB.saveState(this, key_name, state);
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "failed persisting state", e);
		}
	}

	/**
	 * Sends a background GET to the info URL with a user parameter: the account email when it is
	 * set, otherwise the temporary id. The client's connections are shut down afterwards, and any
	 * error is only logged.
	 */
	private final class SendinfoTask extends UserTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... params) throws Exception {
			String info_url = params[0];
			try {

				User u = User.getInstance(PelvaZoMPD.this);
				String final_url = new String(info_url);
				if (u.email != null && u.email.length() > 0) {
					final_url = StringUtilsExtended.appendQueryString(final_url, "user", u.email);
				} else {
					final_url = StringUtilsExtended.appendQueryString(final_url, "user", u.temporaryId);
				}

				HttpClient httpclient = new DefaultHttpClient();
				try {
					httpclient.execute(new HttpGet(final_url));
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

			} catch (Exception e) {
				Log.e("PelvaZo", "Could not send info: ", e);
			}
			return null;
		}
	}

	private SendinfoTask mSendInfoTask;

	/**
	 * Runs only while a song plays and song data is enabled. It cancels any request still running,
	 * builds the query from artist, album, title, position, device, the saved location and the
	 * lyrics flag, and runs SendinfoTask.
	 */
	private void sendInfo() {
		try {
			if (mStatus != null && mp != null && mp.isPlaying() && DataManager.songDataEnabled(this)) {

				if (mSendInfoTask != null) {
					// make sure a new request doesn't go out
					// if another one is already in progress
					mSendInfoTask.cancel(true);
				}

				String url = "https://lyrics.app-service.example/services/getInfo?";

				url = StringUtilsExtended.appendQueryString(url, "artist", mStatus.artist);
				url = StringUtilsExtended.appendQueryString(url, "album", mStatus.album);
				url = StringUtilsExtended.appendQueryString(url, "title", mStatus.title);
				url = StringUtilsExtended.appendQueryString(url, "tc", String.valueOf(mp.getCurrentPosition()));
				url = StringUtilsExtended.appendQueryString(url, "device", "9100");

				SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
				// Location is added only when both saved coordinates are non-zero. The stored
				// default of 0 means none is saved.
				Float latitude = settings.getFloat("last_location_lat", 0);
				Float longitude = settings.getFloat("last_location_lng", 0);

				// if non-zero, add lat and long to the call
				if ((latitude != 0) && (longitude != 0)) {
					url += "&lat=" + latitude + "&long=" + longitude;
				}

				// Asks every bound client, under callbackLock, whether lyrics are on screen.
				final String lyrics_showing = isShowingLyrics() ? "1" : "0";
				url = StringUtilsExtended.appendQueryString(url, "lyrics", lyrics_showing);

				String this_url = new String(url);

				mSendInfoTask = new SendinfoTask();
				mSendInfoTask.execute(this_url);
			}
		} catch (java.lang.IllegalStateException e) {
			Log.e("PelvaZo", "Could not send info: IllegalStateException");
		} catch (Exception e) {
			Log.e("PelvaZo", "Could not send info: ", e);
		}
	}

	// ------------ METHODS RELEVANT TO THE PLAYBACKCONTROLLER -------------

	@Override
	public int getVolume() {
		// PlaybackController methods go through the binder stub locally, so they behave like
		// client calls. A RemoteException is logged, and the volume then reads as 0.
		try {
			return this.mBinder.getVolume();
		} catch (RemoteException e) {
			Log.e("PelvaZo", "Error getting volume", e);
		}
		return 0;
	}

	/**
	 * Reports the player state directly, without looking at mStatus.
	 */
	@Override
	public boolean isPlaying() {
		return this.mp.isPlaying();
	}

	@Override
	public void setVolume(int i) {
		try {
			this.mBinder.setVolume(i);
		} catch (RemoteException e) {
			Log.e("PelvaZo", "Error setting volume", e);
		}

	}

	/**
	 * Goes through the stub, so the idle timer is reset just as for a client toggle.
	 */
	@Override
	public void togglePause() {
		try {
			this.mBinder.togglePause();
		} catch (RemoteException e) {
			Log.e("PelvaZo", "Error during togglePause", e);
		}
	}

	/**
	 * Maps status to stock player broadcasts. Statuses 0 and 6 send metachanged with "playing",
	 * status 1 sends playerpaused with "paused", and any other status sends playerstopped with
	 * "stopped". Status 4 from the completion step sends nothing.
	 */
	private void dispatchAVRCPBroadcast(MPDStatus status) {
		if (status.status != 4) {
			String action;
			String playStatusText;

			switch (status.status) {
			case 0:
			case 6:
				action = "com.android.music.metachanged";
				playStatusText = "playing";
				break;
			case 1:
				action = "com.android.music.playerpaused";
				playStatusText = "paused";
				break;
			default:
				action = "com.android.music.playerstopped";
				playStatusText = "stopped";
				break;
			}

			sendAVRCPBroadcast(action, playStatusText, status);
		}
	}

	/**
	 * Every extra is a string. trackno is the raw queue index, and totaltrack is 1 when there is
	 * no queue. A missing artist, album or title gets a localised placeholder.
	 */
	private void sendAVRCPBroadcast(String action, String playStatusText, MPDStatus status) {
		Log.e("PelvaZo", "Sending AVRCP command with action: " + action);
		Song s = status.getSong();

		Intent i = new Intent(action);

		i.putExtra("id", String.valueOf(s.song_id));

		i.putExtra("artist", MediaCursorFetcher.formatString(this, s.artist, R.string.unknown_artist));
		i.putExtra("album", MediaCursorFetcher.formatString(this, s.album, R.string.unknown_album));
		i.putExtra("track", MediaCursorFetcher.formatString(this, s.title, R.string.unknown_track));

		i.putExtra("trackno", String.valueOf(mPosition));
		i.putExtra("totaltrack", String.valueOf(mPlaylist == null ? 1 : mPlaylist.getCount()));
		i.putExtra("duration", String.valueOf(status.duration));
		i.putExtra("position", String.valueOf(mp.getCurrentPosition()));

		i.putExtra("filename", s.path);

		i.putExtra("status", playStatusText);
		i.putExtra("app", "cmp");

		sendBroadcast(i);
	}

	/**
	 * Blocks starts only when the config disables playback during calls and a call is active. In
	 * that case, anything other than a paused song with a stopped player is stopped and set to
	 * status 2, so a paused song stays paused.
	 */
	private boolean checkPlaybackPermissions() {
		if (AppConfigSettings.disablePlaybackStartDuringCall()) {
			if (AndroidUtils.isInCall(this)) {
				Log.d("PelvaZo", "PelvaZoMPD: Blocking playback due to active call.");

				if ((mStatus.status != 1) || mp.isPlaying()) {
					stop();
					mStatus.status = 2;
					notifyStatusChanged();
				}
				return false;
			} else {
				Log.d("PelvaZo", "Allowing playback");
			}
		}
		return true;
	}
}
