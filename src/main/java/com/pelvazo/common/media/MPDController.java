/*
 * Plays local songs, playlists and network radio streams through one media player, keeping the
 * current state in a single shared MPDStatus that the playback paths update and then publish
 * through notifyStatusChanged to preferences, broadcasts and an optional listener. Requests reach
 * playSong, directly or through playSongPosition, which takes a song from the current playlist.
 * playSong builds a fresh player whose prepared, completion and error callbacks start playback,
 * advance the playlist or retry a station. Background threads fetch playlists and stream addresses
 * and hand results back through the handler. Broadcast receivers for calls, headsets and voice
 * commands pause and resume playback.
 */
package com.pelvazo.common.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.db.SQLUtils;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.exception.HandshakeFailedException;
import com.pelvazo.common.exception.MissingCredentialsException;
import com.pelvazo.common.flyscreen.FlyScreenHelper;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.lastfm.PlaylistManager;
import com.pelvazo.common.model.RadioTimeStation;
import com.pelvazo.common.model.ShoutCastStation;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.radio.shoutcast.httpserver.ShoutCastEntity;
import com.pelvazo.common.radio.shoutcast.httpserver.ShoutCastHttpServer;
import com.pelvazo.common.receiver.ActiveCallReceiver;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.roarsoftware.lastfm.scrobble.Rating;
import net.roarsoftware.lastfm.scrobble.ResponseStatus;
import net.roarsoftware.lastfm.scrobble.Scrobbler;
import net.roarsoftware.lastfm.scrobble.Source;

/**
 * One instance owns the player, a partial wake lock taken in the constructor and four registered
 * receivers; shutdown unregisters the receivers and releases the locks, so each constructed
 * controller needs a matching shutdown call.
 */
public class MPDController {

	private static final String TAG = "MPDController";

	/**
	 * Name of the preferences file that notifyStatusChanged writes and the static getPlayer*
	 * methods read, so other components can see the last mode, status, title and artist without
	 * holding a controller.
	 */
	public static final String PREFS_PLAYER_STATE = "player_state";
    public static final String KEY_MODE = "mode";
    public static final String KEY_STATUS = "status";
    public static final String KEY_SONG_TITLE = "song_title";
    public static final String KEY_SONG_ARTIST = "song_artist";
	
	/**
	 * The fade after a call runs from 0 to 2000 ms in VOLUME_CHANGING_DELAY steps of 20 ms, which
	 * is 100 volume changes.
	 */
	private static final int FADE_IN_TIME = 2000;
    /**
     * A new stream title waits this long before replacing an artist already on show.
     */
    private static final long SHOUTCAST_SONG_DELAY = 15000;
    /**
     * Each station retry counted in mConnAttempts is taken back after this delay, so at most
     * MAX_CONNECTION_ATTEMPTS retries can be pending in any one minute.
     */
    private static final int CONNECTION_RESET_MS = 60000;
    private static final int MAX_CONNECTION_ATTEMPTS = 3;
    private static final String LAST_FM_CLIENT_ID = "twa";
 
    /**
     * handlePrepared sleeps this many milliseconds before seeking or starting the prepared player.
     */
    private static final int PREPARE_DELAY = 100;
    private static final int VOLUME_CHANGING_DELAY = 20;
    
    /**
     * Message codes for the handler: status change with the new status in arg1, plain republish,
     * and a Last.fm playlist ready in obj.
     */
    private static final int MESSAGE_TRIGGER_STATUS_CHANGE = 2;
    private static final int MESSAGE_SET_STATUS = 3;
    private static final int MESSAGE_LAST_FM_PLAYLIST_READY = 4;

    /**
     * Static, so every controller shares one status. Several paths replace it with a new MPDStatus
     * instead of clearing it, so a reference taken before such a call no longer follows later
     * changes.
     */
    private static MPDStatus mStatus = new MPDStatus();

    /**
     * Created only on API level 8 or newer; requestAudioFocus skips it while it is null.
     */
    private static RequestAudioFocus mRequestAudioFocus;
    
    private AbstractSongPlaylist<?> mPlaylist;
    /**
     * playSong releases this player and assigns a fresh one for every song, so listeners are set
     * again on each new player.
     */
    private SafeMediaPlayer mp = new SafeMediaPlayer();
    private ActiveCallReceiver mCallRec;
    private Context mContext;
    private ShoutCastStation mCurStation;
    private ShoutCastHttpServer mServer;
    /**
     * Set when a call pauses playback; onCallEnd resumes only while this is set and the status is
     * still 1.
     */
    private boolean mPausedDuringCall = false;
    /**
     * Counts station restarts after the stream completes; the completion listener gives up once it
     * exceeds MAX_CONNECTION_ATTEMPTS.
     */
    private int mConnAttempts = 0;
    private WifiManager.WifiLock mWifiLock;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Repeat and shuffle are kept here as well as on the playlist, so updatePlaylistFlags can
	 * apply them to each new playlist set through setPlaylist.
	 */
	private int mRepeatFlag = 0;
	private boolean mShuffleFlag = false;
	/**
	 * Set by stop while the status is 6, before the player is prepared; playSong or
	 * doHandlePrepared consumes it and skips starting that song.
	 */
	private boolean mPlaybackCancelled = false;
	/**
	 * The headset receiver uses this to drop the sticky broadcast delivered on registration.
	 */
	private boolean mHeadsetStickyIgnored = false;
	
	private final String mPlayerName;
	private final String mSoftwareVersion;
	
	private Scrobbler mScrobbler;
	private AudioManager mAudioMgr;
	
	/**
	 * Latest stream title from the proxy server, read later by mPostTitleChange when it rebuilds
	 * the status.
	 */
	private String mIncomingTitle;
	
	/**
	 * Checked and set under the controller's lock so a Last.fm playlist that finishes after the
	 * user cancels is not delivered to the handler.
	 */
	private boolean mLastFMThreadTerminateFlag = false;
	
	private final SharedPreferences mPreferences;
	
	private MPDCallbackListener mListener;
    
	/**
	 * Implement this to receive callbacks when the state of the player changes.
	 */
	public interface MPDCallbackListener {
		/**
		 * Called when the player status changes.
		 */
		void onStatusChanged(MPDStatus status);
		
		/**
		 * Called either when the playlist content changes, or some flag that pertains 
		 * to playlists is changed (ie: shuffle, repeat, etc)
		 */
		void onPlaylistChanged();
	}
	
	/**
	 * Struct containing the bare essentials that are necessary to start playing 
	 * again.
	 */
	public static class SaveState implements Serializable {
		/**
		 * The fields below mirror what getCurrentState copies and restoreState applies; the status
		 * is a clone, while the playlist and station are the controller's own objects.
		 */
		private static final long serialVersionUID = -3519493296428987410L;
		public AbstractSongPlaylist<?> playlist;
		public MPDStatus status;
		public ShoutCastStation curStation;
		public long playbackPosition;
		public int repeatFlag;
		public boolean shuffleFlag;
		public boolean pausedDuringCall = false;
		public int connAttempts = 0;
		public String incomingTitle;
	}
	
    /**
     * Registration order matters for the headset receiver: registering it delivers the sticky
     * headset intent at once, which the receiver ignores through mHeadsetStickyIgnored. The wake
     * lock is taken here and held until shutdown.
     */
    public MPDController(Context ctx, SharedPreferences prefsReader, String playerName, String softwareVersion) {
    	mContext = ctx;
    	mPlayerName = playerName;
    	mSoftwareVersion = softwareVersion;
    	
    	mPreferences = prefsReader;
    	
    	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
  
    	mCallRec = new ActiveCallReceiver(ctx, mCallStartEndListener);
    	
    	mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	// A full Wi-Fi lock is created but held only while streaming songs play; playSong takes it
    	// and the completion listener or shutdown releases it.
    	mWifiLock = ((WifiManager) mContext.getSystemService("wifi")).createWifiLock(WifiManager.WIFI_MODE_FULL, "PelvaZo");
    	
    	mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelvaZoTag");
    	mWakeLock.acquire();
    	
    	if (AndroidUtils.getAPINumber() >= 8) {
    		mRequestAudioFocus = new RequestAudioFocus(mAudioMgr, this);	
    	}
   	
    	IntentFilter audioIntents = new IntentFilter("android.intent.action.HEADSET_PLUG");
 	    audioIntents.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
 	    audioIntents.addAction("android.bluetooth.intent.action.HEADSET_STATE_CHANGED");
    	mContext.registerReceiver(mHeadsetPluggedReceiver, audioIntents);
    	
    	mContext.registerReceiver(mAndroidPlayerReceiver, new IntentFilter("com.android.music.musicservicecommand"));
    	
    	// Headset voice commands:
    	IntentFilter vcmdFilter = new IntentFilter("android.intent.action.VOICE_COMMAND_STARTED");
    	vcmdFilter.addAction("android.intent.action.VOICE_COMMAND_STOPPED");
    	mContext.registerReceiver(mVoiceCommandReceiver, vcmdFilter);
    	
    	IntentFilter sDcardlistener = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
    	sDcardlistener.addDataScheme("file");
    	sDcardlistener.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
    	mContext.registerReceiver(mSdCardRemovedReceiver, sDcardlistener);
		
		// Starts the 45 s song-state loop that runs until shutdown removes it.
		handler.post(mSongStateWatcher);
    }

    /**
     * Removes songs by id from the queue and, for a saved playlist (id not -1), from the media
     * store playlist too. If the playing song is among them, playback moves to whatever position
     * the playlist holds after the removal, or stops when that is -1. Null input or no playlist
     * does nothing.
     */
    public void deleteFromQueue(int[] pSongs) {
    	if (mPlaylist == null || pSongs == null) {
    		return;
    	}
    	
    	// If this is on a Saved Playlist, delete from the Playlist's database:
    	if (mPlaylist.getId() != -1) {
    		MediaStoreUtils.removeSongsFromPlaylist(mContext, pSongs, mPlaylist.getId());
    	}
    	
    	// Remove from the Playlist object:
    	mPlaylist.removeMediaByIds(AbstractSongPlaylist.intIdsToIntegerIds(pSongs));
    	
    	
    	// Check if the song we're deleting was the one that's playing
    	boolean playingDeleted = false;
    	// Linear scan against the playing song id; one match is enough, so duplicates in pSongs
    	// change nothing.
    	for (int i = 0; i < pSongs.length; i++) {
    		if (pSongs[i] == mStatus.song_id) {
    			playingDeleted = true;
    			break;
    		}
    	}
    	if (playingDeleted) {
    		if (mPlaylist.getPosition() != -1) {
    			playSongPosition(mPlaylist.getPosition());
    		}
    		else {
    			stop();
    		}
    	}
    }

	/**
	 * Returns 100 while the player runs; otherwise the last value from the buffering listener that
	 * playSong sets only for ShoutCast songs.
	 */
	public int getBufferingPercentage() {
		if (mp.isPlaying()) return 100; 
		return (mStatus.buffering_progress);
	}
	
	// Called periodically to broadcast the song's state:
	private final Runnable mSongStateWatcher = new Runnable() {
		// Reposts itself every 45000 ms whether or not a broadcast went out, and broadcasts only
		// when the current song asked for state updates.
		public void run() {
			if (mStatus.getSong().song_state_requested) {
				broadcastSongState(mStatus);
			}
			handler.postDelayed(this, 45000);
		}
	};
	
	// Broadcasts the current song's time offset:
	private void broadcastSongState(MPDStatus status) {
		Intent i = new Intent("com.pelvazo.lyricplayer.SONG_STATE_UPDATE");
		int position = getCurrentPosition();
		
		if (position != -1) {
			i.putExtra("com.pelvazo.lyricplayer.EXTERN_ID", status.getSong().extern_song_id);
			i.putExtra("com.pelvazo.lyricplayer.SONG_OFFSET", position);
			i.putExtra("com.pelvazo.lyricplayer.SONG_DURATION", getDuration());
			if (mStatus.isStatusActive())
				i.putExtra("com.pelvazo.lyricplayer.PLAYER_STATE", status.status);
			mContext.sendBroadcast(i);
		}
	}
	
	public int getCurrentPosition() {
		int pos = mp.getCurrentPosition();
		return pos;
	}

	/**
	 * Returns the playback state of this controller. The resulting data structure is safe for
	 * persistence and relatively small. It includes almost everything needed to restore playback
	 * to the current state.
	 * 
	 * @return the saved state
	 */
	public SaveState getCurrentState() {
		SaveState state = new SaveState();
		
		Log.d("PelvaZo", "Status before clone: " + mStatus);
		
		state.status = mStatus.clone();
		
		Log.d("PelvaZo", "Status after clone: " + state.status);
		
		state.playlist = mPlaylist;
		state.pausedDuringCall = mPausedDuringCall;
		state.connAttempts = mConnAttempts;
		state.incomingTitle = mIncomingTitle;
		state.curStation = mCurStation;
		if (Song.isLocal(mStatus.song_type)) {
			state.playbackPosition = getCurrentPosition();
		}
		state.repeatFlag = mRepeatFlag;
		state.shuffleFlag = mShuffleFlag;
		return state;
	}

    /**
     * Reports duration only while playing or when status is 1, since the player may not be
     * prepared otherwise; any exception yields 0.
     */
    public int getDuration() {
    	try {
    		if (mp.isPlaying() || mStatus.status == 1) {
    			return mp.getDuration();
    		}
    	} catch (Exception ex) {
    		Log.e("PelvaZo", "getDuration " + mStatus);
    	}
    	return 0;
    }
    
    /**
     * Refreshes position and playlist id and position into the shared status and returns that same
     * object, not a copy, so callers see later changes.
     */
    public MPDStatus getMPDStatus() {
    	if (mp != null) {
    		mStatus.position = mp.getCurrentPosition();
    	}
    	if (mPlaylist != null) {
    		mStatus.playlist_id = mPlaylist.getId();
    		mStatus.playlist_position = mPlaylist.getPosition();
    	}
    	return (mStatus);
    }

    public int getVolume() {
    	return mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * True for mode 1 with status 1, or mode 2 with status 2 or 9; for example a radio station in
     * mode 2 that ended with status 9 counts, a mode 1 song with status 0 does not.
     */
    public boolean isStatusPersistable() {
    	return(
    		(mStatus.mode == 1 && mStatus.status == 1) ||
    		(mStatus.mode == 2 && 
    			(mStatus.status == 2 || mStatus.status == 9))
    	);
    }
    
    public boolean isPlaying() {
    	return((mp != null) ? mp.isPlaying() : false);
    }

    /**
     * Stop is refused while a call has paused playback. Mode 0 and 3 always allow it; mode 1
     * allows it for statuses 1, 2, 5, 9, 10 and 11; mode 2 for 2, 9 and 11; any other mode
     * refuses.
     */
    public boolean isStatusStoppable() {
    	// Can we press the stop button?
    	
    	if (mPausedDuringCall) {
    		return(false);
    	}
    	if (mStatus.mode == 0) {
    		return(true);
    	}
    	else if (mStatus.mode == 1) {
    		switch (mStatus.status) {
	    		case 1:
	    		case 2:
	    		case 5:
	    		case 9:
	    		case 10:
	    		case 11:
	    			return(true);
    		}
    		return(false);
    	}
    	else if (mStatus.mode == 2) {
    		switch (mStatus.status) {
    			case 2:
    			case 9:
    			case 11:
					return(true);
    		}
    		return(false);
    	}
    	else if (mStatus.mode == 3) {
    		return(true);
    	}
    	
    	return(false);
    }
    
    /**
     * Ignored during a call and while a station plays. The flag tells the playlist whether the
     * user pressed next or a song ended, which moveToNextPosition may treat differently; position
     * -1 afterwards means nothing follows, so the player stops with status 3.
     */
    public void skipForward(boolean manuallySkippingForward) {
    	Log.v("PelvaZo", "MPD - skipForward() called");
    	if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - skipForward() during call - skipped");
    		return;
    	}
    	
    	if (mCurStation == null) {
    		if (mPlaylist != null) {
		    	mPlaylist.moveToNextPosition(manuallySkippingForward);
		    	if (mPlaylist.getPosition() != -1) {
		    		playSongPosition(mPlaylist.getPosition());
		    	}
		    	else {
		    		mp.stop();
		    		mStatus.status = 3;
					notifyStatusChanged();
			    }
    		}
    	}
    }
    
    public AbstractSongPlaylist<?> getPlaylist() {
    	return(mPlaylist);
    }
    
    /**
     * Every handled action except BROADCAST_STATUS falls through to notifyStatusChanged at the
     * end, as does a null intent or action, so listeners are refreshed even when an action is
     * ignored.
     */
    public void parseIntent(Intent intent, int serviceId) {
    	if (intent != null && intent.getAction() != null) {
	    	String action = intent.getAction();
	    	
	    	Log.e("PelvaZo", "Starting PelvaZoMPD, action: " + intent.getAction());
	    	
	    	if ("pelvazo.intent.action.BROADCAST_STATUS".equals(action)) {
	    		// Simply broadcast the status, and exit
	    		MPDStatus status = getMPDStatus();
	    		FlyScreenHelper.broadcastStatus(mContext, status);
	    		return;
	    	} 
	    	else if ("pelvazo.intent.action.HEADSET_SINGLE_CLICK".equals(action)) {
	    		// Headset clicks and skips are honoured only in status 0 or 1; any other status is
	    		// logged and ignored.
	    		if (mStatus.status != 1 && mStatus.status != 0)
	    			Log.d("PelvaZo", "Action ignored: status = " + mStatus.status);
	    		else
	    			togglePause();
	    	}
	    	else if ("ACTION_INVALIDATE_WIDGET".equals(action)) {
	    		mContext.sendBroadcast(new Intent("android.appwidget.action.APPWIDGET_UPDATE"));
	    	}
	    	else if ("pelvazo.intent.action.HEADSET_DOUBLE_CLICK".equals(action)) {
	    		if (mStatus.status != 1 && mStatus.status != 0)
	    			Log.d("PelvaZo", "Action ignored: status = " + mStatus.status);
	    		else
	    			skipForward(true);
	    	}
	    	else if ("pelvazo.intent.action.PLAY_PAUSE".equals(action)) {
	    		// Outside status 0 and 1, play/pause can still restart a station: status 2 in mode
	    		// 2 with a known station replays that station.
	    		if (mStatus.status != 1 && mStatus.status != 0) {
	    			if( mStatus.status == 2 && mStatus.mode  ==  2
	    				&& mCurStation!=null){
	    					playShoutcastStation(mCurStation);
	    			}
	    			else{
	    				Log.d("PelvaZo", "Action Ignored: mode = " + mStatus.mode + "  status = " + mStatus.status);
	    			}
	    		}
	    		else{
	    			Log.e("11","call pause");
	    			togglePause();
	    		}
	    	}
	    	else if ("pelvazo.intent.action.SKIP_NEXT".equals(action)) {
	    		if (mStatus.status != 1 && mStatus.status != 0)
	    			Log.d("PelvaZo", "Action ignored: status = " + mStatus.status);
	    		else
	    			skipForward(true);
	    	}
	    	else if ("pelvazo.intent.action.SKIP_PREV".equals(action)) {
	    		if (mStatus.status != 1 && mStatus.status != 0)
	    			Log.d("PelvaZo", "Action ignored: status = " + mStatus.status);
	    		else
	    			prevSong();
	    	}
	    	else if ("pelvazo.intent.action.SKIP_SECONDS".equals(action)) {
	    		// Seek to the given second, only while playing and for positive values:
	    		long len = intent.getLongExtra("seek_len", 0);
	    		// seek_len is in seconds and is honoured only while playing with status 0 and a
	    		// positive length; for example 30 seeks to 30000 ms.
	    		if (mStatus.status != 0 || 0 >= len || !mp.isPlaying())
	    			Log.d("PelvaZo", "Action ignored: status = " + mStatus.status + "   len = " + len);
	    		else
	    			mp.seekTo((int)len * 1000);
	    	}
	    	else if ("pelvazo.intent.action.STOP".equals(action)) {
	    		// Stop is honoured in status 0, 1 and 6, the last so a station that is still
	    		// buffering can be cancelled.
	    		if (mStatus.status != 1 && 
	    				mStatus.status != 0 &&
	    				mStatus.status != 6)
	    			Log.d("PelvaZo", "Action ignored: status = " + mStatus.status);
	    		else
	    			stop();
	    	}
	    	else if ("pelvazo.intent.action.PARTY_SHUFFLE".equals(action)) {
	    		// Zero artist, album and playlist ids with random set start a shuffled list from
	    		// MediaCursorFetcher with no filter, from position 0.
	    		startPlaying(0, 0, 0, true, null, 0, 0);
	    	}
	    	else if ("pelvazo.intent.action.PAUSE_IF_PLAYING".equals(action)) {
	    		pauseIfPlaying();
	    	}
	    	else {
	    		Log.d("PelvaZo", "Action unidentified so it was ignored ignored");
	    	}
    	}
    
    	notifyStatusChanged();
    }

	/**
	 * Songs with bit 8 of song_type set are reset instead of paused, which leaves status 2.
	 * Otherwise, while playing or in status 0, a station is stopped since a live stream is not
	 * paused, and anything else is paused with status 1.
	 */
	public void pauseIfPlaying() {
        Log.d("SlotRadio", "MediaPlaybackController pauseIfPlaying");
        // Video playback is reset rather than paused:
    	if ((mStatus.song_type & 8) != 0) {
    		try {
    			mp.reset();
    		}catch(Exception e){}
    		mStatus.status = 2;
			notifyStatusChanged();
    	}
    	else if (mp.isPlaying() || mStatus.status == 0) {
    		if (MPDController.this.mCurStation != null) {
    			stop();
    		} else {
    			mStatus.status = 1;
    			mp.pause();
    			notifyStatusChanged();
    		}
        }
	}
	
	public void playShoutcastStation(final ShoutCastStation station) {
		pauseIfPlaying();
		
		// Do not continue if the call has started...
		if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - playShoutcastStation() during call - skipped");
    		return;
    	}
		
		if (mServer != null) {
			mServer.stop();
		}
		Log.d("Pelvazo","Inside playShoutcastStation starting up http server");
		// Each station gets a new proxy server whose title callback feeds mStreamTitleChanged; the
		// previous one was stopped just above.
		mServer = new ShoutCastHttpServer(mStreamTitleChanged);
		
		// Pause if something else is playing:
		if (mStatus.mode == 1 && mp.isPlaying()) {
			togglePause();
		}
		
		mCurStation = station;
		
		final int serverPort = mServer.getPort();
		Thread t = new Thread() {
			public void run() {
				super.run();
				// A fresh status object is made on the worker thread, which drops everything from
				// the previous song before mode 2 and status 6 are published.
				mStatus = new MPDStatus();
				setMode(2);
				mStatus.radio_station_name = station.name;
				mStatus.status = 6;
				notifyStatusChanged();
			    try {
			      String host = station.getURL(serverPort);
			      if (host == null) {
			    	  	mStatus.status = 9;
						notifyStatusChanged();
						postResetStatus(9);
			      } else {
				      Song s = new Song();
				      s.radio_station_name = station.name;
				      s.path = "http://127.0.0.1:" + serverPort + "/url=" + URLEncoder.encode(host, "UTF-8");
				      // The type for the proxied song is chosen from bit 0x40 of the status
				      // song_type: 82 when set, 18 otherwise.
				      if( (mStatus.song_type & 0x40) == 64){
				    	  s.song_type = 82;
				      }else{
				    	  s.song_type = 18;
				      }
				      s.useDB = false;
	                  playSong(s, 0);
			      }
			    } catch (Exception e) {
			      pauseIfPlaying();
			      mStatus.status = 9;
	  			  notifyStatusChanged();
				  postResetStatus(9);
			      Log.e("PelvaZo", "Error loading pls", e);
			    }
			}
		};
		t.start();
	}
	
	/**
	 * Clears the playlist and publishes status 12 at once, then builds the Last.fm playlist on a
	 * worker thread. Success posts MESSAGE_LAST_FM_PLAYLIST_READY unless togglePause cancelled in
	 * the meantime; failures post MESSAGE_SET_STATUS with 13 for missing credentials or a
	 * handshake error not naming IOException or Host, and 9 otherwise.
	 */
	public void startPlayingLastFM(final String url, final String username, final String password) {
		pauseIfPlaying();
		
		// Do not continue if the call has started...
		if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - startPlayingLastFM() during call - skipped");
    		return;
    	}
		
		mLastFMThreadTerminateFlag = false;
		setPlaylist(null);
		mStatus.clear();
		mStatus.status = 12;

		notifyStatusChanged();
		mCurStation = null;
		
    	new Thread(new Runnable() {
    		public void run() {
    			Message msg;
    			
    			try {
    				PlaylistManager playlistCreator = new PlaylistManager(url, username, password, mPlayerName, mSoftwareVersion);
        			LastFmPlaylist playlist = playlistCreator.getManagedPlaylist(mContext);
        			// A null or empty playlist is turned into a CommunicationException so it ends
        			// with status 9 like other transport failures.
        			if (playlist == null || playlist.getSize() <= 0) {
        				throw new CommunicationException("playlist is null or length is 0");
        			}
        			
        			// Send the playlist to the handler and trigger a callback to the calling thread:
        			msg = new Message();
        			msg.what = MESSAGE_LAST_FM_PLAYLIST_READY;
        			msg.obj = playlist;
        			// Holding the same lock as togglePause means a cancel either happens before
        			// this check, so nothing is sent, or after the send, where togglePause removes
        			// the queued message.
        			synchronized(MPDController.this) {
        				if (mLastFMThreadTerminateFlag == false) {
        					handler.sendMessage(msg);
        				}
        			}
    			}
    			catch (HandshakeFailedException hfe) {
    				Log.e(TAG, "Handshake failed creating LastFM playlist", hfe);
    				msg = new Message();
        			msg.what = MESSAGE_SET_STATUS;
        			// A handshake failure whose message mentions IOException or Host is treated as
        			// a network problem (9); any other handshake failure gets 13, like missing
        			// credentials.
        			if (hfe.getMessage() != null && (hfe.getMessage().contains("IOException") || hfe.getMessage().contains("Host"))) {
        				msg.arg1 = 9;
        			} else {
        				msg.arg1 = 13;
        			} 
        			handler.sendMessage(msg);
    			}
    			catch (CommunicationException ce) {
    				Log.e("PelvaZo", "CommunicationException creating LastFM playlist", ce);
    				msg = new Message();
        			msg.what = MESSAGE_SET_STATUS;
    				msg.arg1 = 9;
        			handler.sendMessage(msg);
    			}
    			catch (MissingCredentialsException mce) {
    				Log.e(TAG, "No credentials creating LastFM playlist", mce);
    				msg = new Message();
        			msg.what = MESSAGE_SET_STATUS;
    				msg.arg1 = 13;
        			handler.sendMessage(msg);
    			}
    			catch (Exception ex) {
    				Log.e(TAG, "Exception", ex);
    				msg = new Message();
        			msg.what = MESSAGE_SET_STATUS;
    				msg.arg1 = 9;
        			handler.sendMessage(msg);
    			}
    			
    		}
    	}).start();
	}

	public void playSong(Song song, int pos) {
		playSong(song, pos, false, false, true);
	}
	
        /**
         * Does nothing during a call or when the audio focus helper was not created.
         */
        private void requestAudioFocus(){
         // Do not continue if the call has started...
       if (mCallRec.isInCall()) {
             Log.v("PelvaZo", "MPD - requestAudioFocusAndRegisterForMediaButtons() during call - skipped");
             return;
         }
         if (mRequestAudioFocus != null)
              mRequestAudioFocus.requestAudioFocus();
                                  
       }

       /**
        * Synchronized so two requests cannot interleave releasing and building the player. The
        * status is rebuilt from the Song, the old player is released, and a new one gets its data
        * source and listeners before it is prepared. With async the start happens in onPrepared;
        * otherwise prepare blocks and handlePrepared runs on this thread.
        */
       public synchronized void playSong(final Song song, final int pos, final boolean paused, boolean isRetry, final boolean async) {
		// Do not continue if the call has started...
		if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - playSong() during call - skipped");
    		return;
    	}
		
		try {
			Log.v("PelvaZo", "PelvaZoMPD trying to play: " +
					song.path + ", " + pos + ", " + ((paused) ? "" : " not") + " paused");
			
			// A stop issued while the previous stream was buffering cancels this request once and
			// clears the flag.
			if (mPlaybackCancelled) {
				Log.d("PelvaZo", "MPD - cancelling plaback in playSong() because cancel flag set");
				mPlaybackCancelled = false;
				return;
			}
			mStatus = new MPDStatus();
			
			mStatus.song_id = song.song_id;
			mStatus.artist = song.artist;
			mStatus.title = song.title;
			mStatus.album = song.album;
			mStatus.path = song.path;
			mStatus.album_id = song.album_id;
			mStatus.artist_id = song.artist_id;
			mStatus.song_type = song.song_type;
			mStatus.position = pos;
			mStatus.album_art_url = song.album_art_url;
			mStatus.useDB = song.useDB;
			mStatus.song_state_requested = song.song_state_requested;
			mStatus.extern_song_id = song.extern_song_id;
			mStatus.lyricsDisabled = song.lyricsDisabled;
			
			mStatus.station_id = song.station_id;
			mStatus.show_id = song.show_id;
			
			mStatus.startedFrom = song.startedFrom;
			
			if (mPlaylist != null) {
				mStatus.playlist_position = mPlaylist.getPosition();
				// Only positive playlist ids are copied; other ids leave playlist_id at the new
				// status' default.
				if (mPlaylist.getId() > 0) {
					mStatus.playlist_id = mPlaylist.getId();
				}
			}
			
			if (mp != null) {
				mp.release();
			}
			
			if ( mStatus.status != 1 )
				requestAudioFocus();
			
			mp = new SafeMediaPlayer();
                        
			
			if(song.path.startsWith("content://")) {
				Uri uri = Uri.parse(song.path);
				mp.setDataSource(mContext, uri);
			}
			else {
				mp.setDataSource(song.path);
			}
			if (song.isStreaming() && !mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
			// ShoutCast songs publish mode 2 and status 6 here and reach status 0 only when
			// prepared; other songs publish mode 1 with 0 or 1 straight away.
			if (song.isShoutCast()) {
				setMode(2);
				mStatus.useDB = false;
				if (mCurStation != null) {
					mStatus.radio_station_name = mCurStation.name;
				}
				mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					public void onBufferingUpdate(MediaPlayer mediaplayer, int i) {
						mStatus.buffering_progress = i;	
					}
				});
				mStatus.status = 6;
				notifyStatusChanged();
			} else {
				setMode(1);
				if (paused) {
				  mStatus.status = 1;
				} else {
				  mStatus.status = 0;
				}
				notifyStatusChanged();
			}
			// Android calls the completion listener when onError returns false, so only error code
			// 1 with a playlist and no station is handled here: the failing entry is removed and
			// the next position plays. When nothing is left the status becomes 11 for extra -4 or
			// 10 otherwise, and is cleared again after 2000 ms.
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp_incoming, int what, final int extra) {
					mp.reset();
					
					Song problemSong = mStatus.getSong();
					// For a RadioTime stream the failure and its error extra are reported to the
					// station directory's report address on a separate thread so the callback is
					// not blocked by the request.
					if (problemSong != null && problemSong.isRadioTime()) {
						Log.e("PelvaZo", "Error playing RadioTime stream. " + problemSong.stream_url + ", " + extra);
						final String reportUrl = "http://opml.radiotime.com/Report.ashx?c=stream&id=s" + problemSong.song_id + "&streamUrl=" + problemSong.stream_url + "&error=" + extra + "&message=Playback+failed+in+Android+MediaPlayer&partnerId=RADIOTIME_PARTNER_ID&serial=RADIOTIME_SERIAL";
						Thread rep = new Thread() {
							public void run() {
								super.run();
								HttpUtils.getGet(reportUrl);
							}
						};
						rep.start();
					}
					
					boolean status = false;
					if (what == 1 &&
							mCurStation == null && mPlaylist != null) { 	
						// The error listener is removed before playSongPosition, so a later error
						// on this released player is not handled again.
						mp.setOnErrorListener(null);	
						if (mPlaylist.getPosition() != -1) {
							mPlaylist.removeMedia(mPlaylist.getPosition());
							
							if (mPlaylist.getPosition() != -1) {
								playSongPosition(mPlaylist.getPosition());
							}
							else {
								setPlaylist(null); // here, playlist becomes null
								mCurStation = null;
								mStatus.clear();
								if (extra == -4) {
									mStatus.status = 11;
								} else {
									mStatus.status = 10;
								}
								
								notifyStatusChanged();

								handler.postDelayed(new Runnable() {
									public void run() {
										mStatus.clear();
										notifyStatusChanged();
									}
								}, 2000);
							}
						}
						status = true;
					}
					
					return(status);
				}
			});
			
			// On completion the song is scrobbled from a clone of the status, then the playlist
			// advances, a station is retried, or playback ends with status 3 and a
			// PLAYLIST_FINISHED broadcast. When external storage is neither mounted nor read-only
			// the status is cleared to 5 and nothing advances.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					Log.d("PelvaZo", "MPD - MediaPlayer finished");
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
							!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						Log.e("PelvaZo", "External storage state: " + Environment.getExternalStorageState());
						mStatus.clear();
						mStatus.status = 5;
						notifyStatusChanged();
						return;
					}
					
					mStatus.status = 4;
					notifyStatusChanged();
					
					MPDStatus tiStatus = mStatus.clone();
					tryScrobble(tiStatus);
					
		    		if (mPlaylist != null) {
		    			skipForward(false);
			    	}
			    	else if (mCurStation != null) {
				    	// For example three completions within 60 s retry the station each time; a
				    	// fourth before any has been forgiven gives up with status 3.
				    	if (++mConnAttempts > MAX_CONNECTION_ATTEMPTS) {
					    	mContext.sendBroadcast(new Intent("pelvazo.intent.action.PLAYLIST_FINISHED"));
				    		mStatus.status = 3;
				    		notifyStatusChanged();
				    		if (mWifiLock.isHeld()) {
			    				mWifiLock.release();
			    			}
				    	}
				    	else {
					    	playShoutcastStation(mCurStation);
					    	// Each retry is forgiven CONNECTION_RESET_MS later, so occasional
					    	// stream drops far apart never reach the limit.
					    	handler.postDelayed(new Runnable() {
								public void run() {
									mConnAttempts--;
								}
							}, CONNECTION_RESET_MS);
				    	}
			    	}
			    	else {
				    	mContext.sendBroadcast(new Intent("pelvazo.intent.action.PLAYLIST_FINISHED"));
			    		mStatus.status = 3;
			    		notifyStatusChanged();
			    		if (mWifiLock.isHeld()) {
		    				mWifiLock.release();
		    			}
			    	}
				}
			});

			if (async) {
                                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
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
			
		} catch (IOException e) {
                     Log.e(TAG, "while loading song.", e);
                     mp.reset();
                     mStatus.status = 9;
                     notifyStatusChanged();
                     postResetStatus(9);
		} catch (IllegalStateException e) {
			Log.e(TAG, "while loading song.", e);
			// this happens because media player went into an error state earlier.
			if (!isRetry) {
				playSong(song, pos, paused, true,async);
			}
		}
	}
	
	public void playSongPosition(int position) {
		playSongPosition(position, 0);
	}
	
	/**
	 * Sets the playlist position, loads its Song and plays it from seekTo ms. No playlist clears
	 * the status; a missing song at that position sets status 5.
	 */
	public void playSongPosition(int position, int seekTo) {
		if (mPlaylist == null) {
			mStatus.clear();
			notifyStatusChanged();
			return;
		}
		
		// Do not continue if the call has started...
		if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - playSongPosition() during call - skipped");
    		return;
    	}
		
		Log.v("PelvaZo", "MPD - playingSongPosition(" + position + ")");
		if (mPlaylist.getPosition() != position) {
			mPlaylist.setPosition(position);
		}
		Song s = mPlaylist.getSongAtPosition(position);
		if (s == null) {
			mStatus.clear();
			mStatus.status = 5;
			notifyStatusChanged();
		} else {
			// Resolve MediaStore audio URIs into a full Song object:
			if(s.path != null && s.path.startsWith("content://media") && s.path.indexOf("audio/media/")>0){
				int endindex = s.path.lastIndexOf('/');
				String cont = s.path.substring(endindex+1);
				try {	
					s = new Song(mContext,Integer.parseInt(cont));
				} catch (Exception ex) {
					Log.e("PelvaZo", "Unable to get Song object", ex);
				}
			}
			// Don't set start offset if we've indicated that we do not want any
			if (seekTo == 0) {
				s.start_offset = 0;
			}
			playSong(s, seekTo);
		}
	}
	
	/**
	 * Within the first 3000 ms of a song this goes to the previous entry; later it restarts the
	 * current song. For example at 2500 ms the previous song plays, at 45000 ms the position
	 * returns to 0. Ignored during calls and while a station plays.
	 */
	public void prevSong() {
		Log.v("PelvaZo", "MPD - prevSong() called");
    	if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - prevSong() during call - skipped");
    		return;
    	}
    	
    	if (mCurStation == null) {
    		if (mPlaylist != null) {
    			try {
    				if (mp.getCurrentPosition() < 3000) {
    					mPlaylist.moveToPrevPosition(true);
    					if (mPlaylist.getPosition() != -1) {
    						playSongPosition(mPlaylist.getPosition());
    					}
    					else {
    						stop();
    					}
    				}
    				else {
    					mp.seekTo(0);
    				}
				} catch (Exception e) {
					Log.e("PelvaZo", "Exception going back", e);
				}
    		} 
    	}
	}
	
	public ShoutCastStation getCurrentShoutcastStation() {
		return mCurStation;
	}
	
	/**
	 * Applies a SaveState; flags are set before setPlaylist so updatePlaylistFlags pushes them
	 * onto the restored playlist. A paused local song (status 1) is reloaded paused at its saved
	 * offset; an active mode 2 state restarts the station. Null does nothing.
	 */
	public void restoreState(SaveState state) {
		if (state == null) {
			return;
		}
		
		mStatus = state.status;
		mRepeatFlag=state.repeatFlag;
		mShuffleFlag=state.shuffleFlag;
		setPlaylist(state.playlist);
		
		mPausedDuringCall = state.pausedDuringCall;
		mConnAttempts = state.connAttempts;
		mIncomingTitle = state.incomingTitle;
		mCurStation = state.curStation;
		
		if (mStatus.status == 1) {
			restoreSong(state.playbackPosition, true);
		} 
		else if (2 == mStatus.mode && mStatus.isStatusActive()) {
			playShoutcastStation(state.curStation);
		} 
	}
	
	
	public void seek(int milis) {
		if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - seek() during call - skipped");
    		return;
    	}
		
		mp.seekTo(milis);
	}
	
	public void setVolume( int vol) {
		mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}
	
	/**
	 * Undoes what the constructor set up: receivers, call receiver, proxy server, locks and posted
	 * runnables. notifyStatusChanged runs before the player is released, so listeners get one last
	 * status.
	 */
	public void shutdown() {
		mContext.unregisterReceiver(mAndroidPlayerReceiver);
		mContext.unregisterReceiver(mHeadsetPluggedReceiver);
		mContext.unregisterReceiver(mVoiceCommandReceiver);
		mContext.unregisterReceiver(mSdCardRemovedReceiver);
		if (mp.isPlaying()) {
			mp.stop();
		}
		mCallRec.close();
		if (mServer != null) {
			mServer.stop();
		}
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		if (mWakeLock.isHeld()) {
		    mWakeLock.release();
		}
		
		handler.removeCallbacks(mPostTitleChange);
		handler.removeCallbacks(mSongStateWatcher);
		
		notifyStatusChanged();
		
		mp.release();
	}
	
	/**
	 * Scrobbles only with the scrobble preference on, non-empty user and password, and the live
	 * status at song_type 10 in mode 1. The Scrobbler is created and handshaked once on first use,
	 * then reused for later submits.
	 */
	private void tryScrobble(final MPDStatus status) {
		final String user = mPreferences.getString("last_fm_username", null);
		final String pass = mPreferences.getString("last_fm_pass", null);
		Log.d("PelvaZo", "scrobble auth: " + user);
		if (mPreferences.getBoolean("last_fm_scrobble", false) &&
				user != null && pass != null && user.length() > 0 && pass.length() > 0 &&
				mStatus.song_type == 10 &&
				mStatus.mode == 1) {
			Thread t = new Thread() {
				public void run() {
					super.run();				 	
					try {
						ResponseStatus res;
						if (mScrobbler == null) {
							mScrobbler = Scrobbler.newScrobbler(LAST_FM_CLIENT_ID, mSoftwareVersion, user);
							res = mScrobbler.handshake(pass);
							Log.d("PelvaZo", "Last.fm handshake, return status: " + res.getStatus() + ", " + res.getMessage());
						}
						// Duration and timestamp are sent in seconds; for example a 215000 ms song
						// is submitted as 215.
						res = mScrobbler.submit(status.artist, status.title, status.album, 
								(int)(status.duration / 1000), status.track_num, Source.USER, Rating.UNKNOWN, System.currentTimeMillis() / 1000l);
						Log.v("PelvaZo", "Scrobbled song, return status: " + res.getStatus());
					} catch (Exception ex) {
						Log.e("PelvaZo", "Error scrobbling: ", ex);
					}
				}
			};
			t.start();
		} else {
			Log.d("PelvaZo", "Scrobbling has failed!");
		}
	}

	/**
	 * Posts prevSong to the handler instead of calling it directly, so it runs on the handler's
	 * thread.
	 */
	public void skipBack() {
		handler.post(new Runnable() {
			public void run() {
				prevSong();
			}
		});
	}
	
	/**
	 * Same as the full form with seekTo 0.
	 */
	public boolean startPlaying(int artist_id, int album_id, int playlist, 
			boolean random, String filter, int position, int song_id) {
		
		return(startPlaying(artist_id, album_id, playlist, random, filter, position, song_id, 0));
	}

	/**
	 * @param artist_id - id of album artist
	 * @param album_id - id of album
	 * @param playlist - id of playlist, bound to the new playlist if greater than 0
	 * @param random - play in random order set to true, play in sequential order set to false
	 * @param filter - filter passed to the song query
	 * @param position - position in the playlist to start from; if negative, the position of song_id is used
	 * @param song_id - id of song used to find the start position when position is negative
	 * @param seekTo - offset in the first song to start from
	 * @return - true if we were able to start playing, false if there was some problem
	 */
 	public boolean startPlaying(final int artist_id, final int album_id, final int playlist, 
			final boolean random, final String filter, final int position, final int song_id, final int seekTo) {
		// Stops current playback first, then returns false during a call or when external storage
		// is missing (status 2 cleared). Otherwise the ids are queried inside a handler task, so
		// the true result means only that the task was queued, not that a song started.
		stop();
		
		// Do not continue if the call has started...
		if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - startPlaying() during call - skipped");
    		return(false);
    	}
		
		mPlaybackCancelled = false;
		mCurStation = null;
		setPlaylist(null);
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
		    !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			mStatus.clear();
			mStatus.status = 2;
			notifyStatusChanged();
			return(false);
		} else {
			handler.post(new Runnable() {
				public void run() {
					int[] songs = null;
					Cursor c = null;
					try {
						c = MediaCursorFetcher.getSongIDs(mContext, album_id, artist_id, playlist, 
								filter, random);
						// A query failure leaves songs null; the playlist then ends up empty and
						// the status is cleared below.
						songs = SQLUtils.getAllIds(c);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						if (c != null) {
							c.close();
						}
					}
					
					setPlaylist(new SongIdPlaylist(mContext));
					
					((SongIdPlaylist)mPlaylist).addMedia(AbstractSongPlaylist.intIdsToIntegerIds(songs));
					if (playlist > 0) {
						// Binding ties the new playlist to the saved playlist id so later
						// deletions can update it.
						mPlaylist.bind(playlist, 0);
					}
					if (mPlaylist.getSize() <= 0) {
						// If there are no items in this playlist, then there is nothing
						// to play, exit.           
						setPlaylist(null);
						mStatus.clear();
						notifyStatusChanged();
					}
					else {
						int pos = position;
						// A negative position is replaced by the first position of song_id; for
						// example song 42 at positions 3 and 7 starts at 3, and a song not in the
						// list starts at 0.
						if (pos < 0) {
							// Infer the position from the song_id.
							int[] positions = mPlaylist.getMediaPositionsById(song_id);
							if (positions.length > 0) {
								pos = positions[0];
							} else {
								pos = 0;
							}
						}
						mPlaylist.setPosition(pos);
						playSongPosition(mPlaylist.getPosition(), seekTo);
					}
				}
			});
		}
		
		return(true);
	}

	public void startPlayingShoutCast(ShoutCastStation station) {
		mPlaybackCancelled = false;
		playShoutcastStation(station);
	}
	
	/**
	 * Builds a playlist from the given ids on the handler thread; a negative position starts at 0,
	 * and an empty list leaves no playlist without changing the status.
	 */
	public void startPlayingSongIds(final int[] songs, final int position, final int posInSong) {
		mPlaybackCancelled = false;
		mCurStation = null;
		handler.post(new Runnable() {
			public void run() {
				setPlaylist(new SongIdPlaylist(mContext));
				
				((SongIdPlaylist)mPlaylist).addMedia(AbstractSongPlaylist.intIdsToIntegerIds(songs));
				if (mPlaylist.getSize() <= 0) {
					// If there are no items in this playlist, then there is nothing
					// to play, exit.           
					setPlaylist(null);
				}
				else {
					mPlaylist.setPosition(position >= 0 ? position : 0 );
					playSongPosition(mPlaylist.getPosition(), posInSong);
				}
			}
		});
	}
	
	/**
	 * Same as the array form but loads the songs by binding to the saved playlist id.
	 */
	public void startPlayingSongIds(final int playlistId, final int position, final int posInSong) {
		mPlaybackCancelled = false;
		mCurStation = null;
		handler.post(new Runnable() {
			public void run() {
				setPlaylist(new SongIdPlaylist(mContext));
				mPlaylist.bind(playlistId, 1);
				
				if (mPlaylist.getSize() <= 0) {
					// If there are no items in this playlist, then there is nothing
					// to play, exit.           
					setPlaylist(null);
				}
				else {
					mPlaylist.setPosition(position >= 0 ? position : 0 );
					playSongPosition(mPlaylist.getPosition(), posInSong);
				}
			}
		});
	}
	
	/**
	 * Runs synchronously with the given Song objects; the position is used as given.
	 */
	public void startPlayingSongs(Song[] songs, int position) {
		mPlaybackCancelled = false;
		mCurStation = null;
		setPlaylist(new SongPlaylist(songs));
		mPlaylist.setPosition(position);
		playSongPosition(mPlaylist.getPosition());
	}
	
	/**
	 * Resets the playlist to its first entry, stops the player and proxy, and ends at status 2. A
	 * stop during buffering (status 6) also sets mPlaybackCancelled so the pending prepare does
	 * not start playback later.
	 */
	public void stop() {
		handler.removeCallbacks(mPostTitleChange);
		
		if (mPlaylist != null && mPlaylist.getSize() > 0) {
			mPlaylist.setPosition(0);
		}
		
		try {
			if (mp.isPlaying()) {
				mp.stop();
			}
		} catch (Exception e) {}
		
		if (mServer != null) {
			mServer.stop();
		}
		
		if (mStatus.status == 6) {
			// Player is not yet prepared, so flag a cancel from happening:
			Log.d("PelvaZo", "MPD - Stopped while buffering, cancelling playback flag set");
			mPlaybackCancelled = true;
		}
		
		mStatus.status = 2;
		notifyStatusChanged();
	}

	/**
	 * Status 0 or 6 pauses a song or stops a station; 1 resumes unless in a call; 2 replays the
	 * station or the playlist position, falling back to position 0; 12 cancels a Last.fm load.
	 * Other statuses do nothing.
	 */
	public void togglePause() {
		Log.v("PelvaZo", "MPD - pause() called");
		switch (mStatus.status) {
			case 0:
			case 6:
				if (mCurStation != null) {
	    			stop();
				} else {
					mp.pause();
					mStatus.status = 1;
					notifyStatusChanged();
				}
				break;
				
			case 1:
		    	if (mCallRec.isInCall()) {
		    		Log.v("PelvaZo", "MPD - togglePause() during call - skipped");
		    		return;
		    	}
		    	requestAudioFocus();
				try {
					mp.start();
					mStatus.status = 0;
					notifyStatusChanged();
				} catch (Exception ex) {
					Log.e(this.getClass().getName(), "error unpausing media player", ex);
				}
				break;
				
			case 2:
				requestAudioFocus();
				 if (mCurStation != null) {
					 playShoutcastStation(mCurStation); 
				 } else if (mPlaylist != null) {
    				if (mPlaylist.getPosition() != -1) {
    					playSongPosition(mPlaylist.getPosition());
    				}
    				else if(mPlaylist.getSize() > 0){
    						mPlaylist.setPosition(0);
    						playSongPosition(mPlaylist.getPosition());
    					}
    				
				}
				break;
		case 12:
			// Sets the flag under the same lock the loader thread checks, and the removeMessages
			// call covers a message already queued, so the playlist is never applied after this
			// cancel.
			synchronized (this) {
				mLastFMThreadTerminateFlag = true;
			}
			handler.removeMessages(MESSAGE_LAST_FM_PLAYLIST_READY);
			mStatus.status = 2;
			notifyStatusChanged();
			break;
	    }
	}

	public void videoPlayerTakingOver() {
		Log.v("PelvaZo", "MPD - Letting VideoPlayer take over.");	
		pauseIfPlaying();
	}
	
	/**
	 * Runs on the thread that prepared the player. Any failure while seeking or starting stops the
	 * player and falls back to status 2 rather than leaving status 6.
	 */
	private void handlePrepared(final int pos, final boolean paused) {
		try {
			Thread.sleep(PREPARE_DELAY);
		} catch (InterruptedException e) {
		}
		try { 
			doHandlePrepared(pos, paused);
		} catch (Exception ee) {
			Log.e("PelvaZo", "MPD - handlePrepared", ee);
			try { mp.stop(); } catch (Exception eee) {}
			mStatus.status = 2;
			notifyStatusChanged();
		} 
	}
 
	/**
	 * Consumes a cancel flag set by stop during buffering; otherwise seeks when pos is positive,
	 * then either stays paused (status 1) or starts (status 0), and records the duration for
	 * scrobbling and listeners.
	 */
	private void doHandlePrepared(final int pos, final boolean paused) {
		if (mPlaybackCancelled) {
			Log.d("PelvaZo", "MPD - Not starting song because playback is canceled");
			mPlaybackCancelled = false;
			return;
		}
		if (pos > 0) {
			mp.seekTo(pos);
		}
		if (paused)  {
			Log.v("PelvaZo", "MPD - Not starting song, is paused");
			mStatus.status = 1;
		} else {
			Log.v("PelvaZo", "MPD - Starting song, is not paused");
			mp.start();
			mStatus.status = 0;
		}
		mStatus.duration = mp.getDuration();
		notifyStatusChanged();
	}
	
	static private int getStatusPartInt(Context context, String name)
	{
		return getStatusPartInt(context, name, 0);
	}
	
	/**
	 * Reads the player_state preferences; missing ints default to 0 and the one-argument string
	 * form defaults to an empty string.
	 */
	static private int getStatusPartInt(Context context, String name, int valDef)
	{
		SharedPreferences playerStatePrefs = context.getSharedPreferences(PREFS_PLAYER_STATE, Context.MODE_PRIVATE);
		return playerStatePrefs.getInt(name, valDef);
	}

	static private String getStatusPartString(Context context, String name)
	{
		return getStatusPartString(context, name, "");
	}
	
	static private String getStatusPartString(Context context, String name, String valDef)
	{
		SharedPreferences playerStatePrefs = context.getSharedPreferences(PREFS_PLAYER_STATE, Context.MODE_PRIVATE);
		return playerStatePrefs.getString(name, valDef);
	}

	static public int getPlayerMode(Context context)
	{
		return getStatusPartInt(context, KEY_MODE);
	}

	static public int getPlayerStatus(Context context)
	{
		return getStatusPartInt(context, KEY_STATUS);
	}

	static public String getPlayerSongTitle(Context context)
	{
		return getStatusPartString(context, KEY_SONG_TITLE);
	}

	static public String getPlayerSongArtist(Context context)
	{
		return getStatusPartString(context, KEY_SONG_ARTIST);
	}
	
	/**
	 * Preferences are rewritten only when mode or status differ from what is stored, so title
	 * changes with the same mode and status are not saved. Mode 3 skips the status broadcast and
	 * listener, but the STATUS_CHANGED broadcast is sent in every case.
	 */
	private void notifyStatusChanged() {
		// The same file is read by the static getters above, so they see the last
		// stored mode, status, title and artist without a controller instance.
		SharedPreferences playerStatePrefs = mContext.getSharedPreferences(PREFS_PLAYER_STATE, Context.MODE_PRIVATE);
		if (mStatus.mode != playerStatePrefs.getInt(KEY_MODE, 0) || mStatus.status != playerStatePrefs.getInt(KEY_STATUS, 0)) {
			SharedPreferences.Editor ed = playerStatePrefs.edit();
			ed.putInt(KEY_MODE, mStatus.mode);
			ed.putInt(KEY_STATUS, mStatus.status);
			ed.putString(KEY_SONG_TITLE, mStatus.title);
			ed.putString(KEY_SONG_ARTIST, mStatus.artist);
			ed.commit();
		}
		
		MPDStatus status = getMPDStatus();
		Log.d("PelvaZo", "Inside notifyStatusChanged: mode = " + status.mode + "  status = " + status.status);
		
		if (status.mode != 3) {
			FlyScreenHelper.broadcastStatus(mContext, status);
			
			if (mListener != null) {
				Log.d("PelvaZo", "Notifying listener of MPDController.");
				mListener.onStatusChanged(status);
			}
		}
		
		if (getMPDStatus().getSong().song_state_requested) {
			broadcastSongState(getMPDStatus());
		}
		
		Intent i = new Intent("pelvazo.intent.action.STATUS_CHANGED");
		i.putExtra("new_status", mStatus.status);
		mContext.sendBroadcast(i);
		
		Log.v("PelvaZo", "MPD - Status Changed: " + status.status);
    }
    
    /**
     * Created in a field initializer, so it binds to the Looper of the thread that constructs the
     * controller; worker threads post their results here.
     */
    private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_SET_STATUS) {
				mStatus.status = msg.arg1;
				notifyStatusChanged();
			} 
			else if (msg.what == MESSAGE_TRIGGER_STATUS_CHANGE) {
				notifyStatusChanged();
			}
			else if (msg.what == MESSAGE_LAST_FM_PLAYLIST_READY) {
				// The playlist from the Last.fm thread replaces the current one and playback
				// starts at position 0 when it has entries.
				setPlaylist((AbstractSongPlaylist<?>) msg.obj);
				if (mPlaylist.getSize() > 0) {
					mPlaylist.setPosition(0);
					playSongPosition(mPlaylist.getPosition());
				}
			}
			super.handleMessage(msg);
		}
    };

	/**
	 * Clears the status 4000 ms later only if it still holds status_code; for example a 9 that was
	 * replaced by a new song in the meantime is left alone.
	 */
	private void postResetStatus(final int status_code) {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mStatus.status == status_code) {
					mStatus.clear();
					notifyStatusChanged();
				}
			}
		}, 4000);
	}

	/**
	 * Applies a pending stream title while a station is buffering or playing: the old song is
	 * published as status 4, then a fresh status for the same station and song_type is published
	 * as playing. A title "Artist - Title" splits into artist and title; "A - B - C" gives A and
	 * B; a title without " - " becomes the artist with a blank title.
	 */
	private final Runnable mPostTitleChange = new Runnable() {
		public void run() {
			if ((mStatus.status == 6 || mStatus.status == 0)
					&& mCurStation != null) {
				mStatus.status = 4;
				notifyStatusChanged();
				int song_type = mStatus.song_type;
				mStatus = new MPDStatus();
				setMode(2);
				mStatus.radio_station_name = mCurStation.name;
				mStatus.song_type = song_type;
				mStatus.status = 0;
				mStatus.path = "shoutcast://" + mIncomingTitle;
				mStatus.useDB = false;
				if (mIncomingTitle.contains(" - ")) {
					String [] parts = mIncomingTitle.split(" - ");
					if (parts.length >= 1) mStatus.artist = parts[0];
					if (parts.length >= 2) mStatus.title = parts[1];
				} else {
					mStatus.artist = mIncomingTitle;
					mStatus.title = " ";
				}
				notifyStatusChanged();
			}
		}
	};
	
	public ShoutCastEntity.OnStreamTitleChangedListener mStreamTitleChanged= new ShoutCastEntity.OnStreamTitleChangedListener() {
		public void streamTitleChanged(String title) {
			// Titles are taken only in status 6 or 0. With an artist already on show the change
			// waits SHOUTCAST_SONG_DELAY, 15 s, so the shown title changes later than the stream
			// metadata.
			if (mStatus.status == 6 || mStatus.status == 0) {
				mIncomingTitle = title;
    	if (mStatus.artist != null && 
		    	mStatus.artist.length() !=0 ) {
				handler.postDelayed(mPostTitleChange, SHOUTCAST_SONG_DELAY);
    	}
    	else {
    		// No artist known yet, so show the new title right away
    		handler.post(mPostTitleChange);
    	}
	
			}
		}
	};
	
	public ActiveCallReceiver.OnCallStartEndListener mCallStartEndListener = new ActiveCallReceiver.OnCallStartEndListener() {
		// Volume read when the call ends; the fade thread climbs back to this value.
		public int target_vol;

		// Fades the music volume back in from 0 to target_vol:
		private final Runnable mVolumeControl = new Runnable() {
			// Runs on its own thread so the 2 s of sleeps do not block the caller; for example
			// with a target of 10, i = 0 sets 0, i = 1000 sets 5 and the last step, i = 1980, sets
			// 9.
			public void run() {
				for (int i = 0; i < FADE_IN_TIME; i += VOLUME_CHANGING_DELAY) {
					int volume = (int)((i / (float)FADE_IN_TIME) * target_vol);
					mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					try {
						Thread.sleep(VOLUME_CHANGING_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}
		};

		// Resumes only what onCallStart paused and only if the user has not changed the status
		// since. The volume is dropped to 0 before playback restarts so the fade starts from
		// silence.
		public void onCallEnd() {
			// If paused during a call, then start again
			if (mPausedDuringCall && mStatus.status == 1) {
				mPausedDuringCall = false;
				target_vol = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				if (mCurStation != null) {
					playShoutcastStation(mCurStation);
	    		} else {
	    			mp.start();
	    			mStatus.status = 0;	
	    			notifyStatusChanged();
	    		}
				new Thread(mVolumeControl).start();
			}
		}

		// A station is stopped rather than paused, so onCallEnd restarts it through
		// playShoutcastStation instead of resuming the player.
		public void onCallStart() {
			// If playing, use the call as an excuse to pause:
			if (mStatus.status == 0 && mp.isPlaying()) {
				mPausedDuringCall = true;
				
				if (mCurStation != null) {
					mp.stop();
				} else {
					mp.pause();
				}

				mStatus.status = 1;
				notifyStatusChanged();
			}
		}
	};
	
	private final BroadcastReceiver mHeadsetPluggedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sticky intent is delivered upon registration, so just ignore the first broadcast.
			if( !mHeadsetStickyIgnored ) {
				mHeadsetStickyIgnored = true;
				return;
			}

			// When the headset is unplugged, simply pause media
			
			if (intent != null) {
				String action = intent.getAction();
				Log.e("PelvaZo", "Headset plug state changed: " + action);
				if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
					// A missing state extra defaults to 1, so only an explicit 0 (unplugged)
					// pauses.
					int state = intent.getIntExtra("state", 1);
					if (state == 0) {
						pauseIfPlaying();
					}
				}
			
				if ("android.bluetooth.intent.action.HEADSET_STATE_CHANGED".equals(action)) {
					// Missing extra defaults to -1; only state 0 pauses.
					int state = intent.getIntExtra("android.bluetooth.intent.HEADSET_STATE", -1);
				    if (state == 0) {
				    	pauseIfPlaying();
				    }
				}
				
				if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
					pauseIfPlaying();
				}
			}
		}
	};
	
    private final BroadcastReceiver mAndroidPlayerReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
        	// Only the pause command of the external music service command is acted on; other
        	// commands are logged and ignored.
        	Log.d("PelvaZo", "Handling broadcast, action: " + intent.getAction() + ", cmd:" + intent.getStringExtra("command"));
    		if ("com.android.music.musicservicecommand".equals(intent.getAction())) {
    			if ("pause".equals(intent.getStringExtra("command"))) {
            		pauseIfPlaying();
            	}
    		} 
        }
    };
    
    private final BroadcastReceiver mSdCardRemovedReceiver = new BroadcastReceiver() {
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
    	}
    };
    
    private final BroadcastReceiver mVoiceCommandReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
    		// Mirrors the call listener: a voice command pauses a playing song or stops a station,
    		// and its end resumes only if this receiver paused it and the status is still 1,
    		// without a volume fade.
    		if ("android.intent.action.VOICE_COMMAND_STARTED".equals(intent.getAction())) {
    			// Start of Voice Command
    			// If playing, use the voice command as an excuse to pause:
    			if (mStatus.status == 0 && mp.isPlaying()) {
    				mPausedDuringVCmd = true;
    				
    				if (mCurStation != null) {
    					mp.stop();
    				} else {
    					mp.pause();
    				}

    				mStatus.status = 1;
    				notifyStatusChanged();
    			}
    		} else if ("android.intent.action.VOICE_COMMAND_STOPPED".equals(intent.getAction())) {
    			// End of voice command.
    			if (mPausedDuringVCmd && mStatus.status == 1) {
    				mPausedDuringVCmd = false;
    				if (mCurStation != null) {
    					playShoutcastStation(mCurStation);
    				} else {
    					mp.start();
    					mStatus.status = 0;	
    					notifyStatusChanged();
    				}
    			}
    		}
        }
    };
    /**
     * Set by the voice command receiver and read by it alone, separate from mPausedDuringCall so a
     * call and a voice command do not clear each other's flag.
     */
    private boolean mPausedDuringVCmd = false;
    
    /**
     * Rebuilds a Song from the restored status and loads it synchronously, so it is prepared,
     * seeked and left paused before restoreState returns.
     */
    private void restoreSong(long offset, boolean paused) {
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
		playSong(song, (int)offset, paused, false,false);
    }
    
    /**
     * MODE_CHANGED is broadcast only when the mode actually differs, so setting the same mode
     * twice sends nothing.
     */
    private void setMode(int newMode) {
    	Log.d(TAG, "MPD - mode changing to: " + newMode);
    	
    	int prev = mStatus.mode;
    	
    	mStatus.mode = newMode;
    	
    	if (prev != mStatus.mode) { 
    		Intent i = new Intent("pelvazo.intent.action.MODE_CHANGED");
    		i.putExtra("new_mode", mStatus.mode);
    		mContext.sendBroadcast(i);
    	}
    }

    /**
     * Sets a callbackListener to be notified when status changes occur.
     * @param mListener listener to be assigned.
     */
	public void setCallbackListener(MPDCallbackListener mListener) {
		this.mListener = mListener;
	}
	
	/**
     * Gets the callbackListener that is notified when status changes occur.
     * @return the listener
     */
	public MPDCallbackListener getCallbackListener() {
		return this.mListener;
	}
	
	/** Sets the current repeat flag.
	 * @param flag the repeat flag to set.
	 */
	public void setRepeatFlag(int flag) {
		mRepeatFlag=flag;
		updatePlaylistFlags();
		if (mListener != null) {
			mListener.onPlaylistChanged();
		}
	}
	
	/**
	 * Sets whether or not the current playlist is shuffled.
	 * @param flag true if the playlist is shuffled.
	 */
	public void setShuffleFlag(boolean flag) {
		mShuffleFlag=flag;
		updatePlaylistFlags();
		if (mListener != null) {
			mListener.onPlaylistChanged();
		}
	}
	
	private void updatePlaylistFlags() {
		if (mPlaylist != null) {
			mPlaylist.setRepeatFlag(mRepeatFlag);
			mPlaylist.setShuffleFlag(mShuffleFlag);
		}
	}
	
	/**
	 * Same instance does nothing. Otherwise the old playlist's listener is detached so it no
	 * longer reports, the flags are applied to the new one, and a listener forwarding content
	 * changes is attached before the callback listener is told.
	 */
	private void setPlaylist(AbstractSongPlaylist<?> playlist) {
		if (mPlaylist != playlist) {
			if (mPlaylist != null) {
				mPlaylist.setListener(null);
			}
			mPlaylist = playlist;
			updatePlaylistFlags();
			if (mPlaylist != null) {
				mPlaylist.setListener(new AbstractPlaylist.Listener() {
					public void onPlaylistContentChanged() {
						if (mListener != null) {
							mListener.onPlaylistChanged();
						}
					}
				});
			}
			if (mListener != null) {
				mListener.onPlaylistChanged();
			}
		}
	}
	
	/**
	 * Gets the current repeat flag.
	 * @return repeat the current repeat flag
	 */
	public int getRepeatFlag() {
		return mRepeatFlag;
	}
	
	/**
	 * Gets whether the playlist is currently shuffled.
	 * @return true if the playlist is shuffled.
	 */
	public boolean getShuffleFlag() {
		return mShuffleFlag;
	}

	public void startPlayingRadioTime(RadioTimeStation station) {
		mPlaybackCancelled = false;
		playRadioTimeStation(station);
	}
	
	/**
	 * Resolves the station's tune address to a stream on a worker thread: the first address found
	 * is used, and one not ending in mp3 is resolved once more. The stream is probed with an
	 * Icy-Metadata request; an icy-metaint header or audio/mpeg content type sends playback
	 * through the local proxy, otherwise the address plays directly. Any failure reports the
	 * stream, sets status 9 and calls shutdown.
	 */
	public void playRadioTimeStation(final RadioTimeStation station) {
		Log.e("PelvaZo", "PlayRadioTime playback of " + station.tune_url);
		
		pauseIfPlaying();
		
		// Do not continue if the call has started...
		if (mCallRec.isInCall()) {
    		Log.v("PelvaZo", "MPD - playRadioTimeStation() during call - skipped");
    		return;
    	}
		
		if (mServer != null) {
			mServer.stop();
		}
		mServer = new ShoutCastHttpServer(mStreamTitleChanged);
		
		// Pause if something else is playing:
		if (mStatus.mode == 1 && mp.isPlaying()) {
			togglePause();
		}
		final int serverPort = mServer.getPort();
		
		setPlaylist(null);
		
		Thread t = new Thread() {
			public void run() {
				super.run();
				mStatus = new MPDStatus();
				mStatus.radio_station_name = station.name;
				
				setMode(2);
				 
				mStatus.status = 6;
				notifyStatusChanged();
				
				// Set after status 6 is published, so the first notification still carries the
				// type of the fresh status.
				mStatus.song_type = 82;
				
				Log.d("PelvaZo", ">>>>>>>>>>>>>>> station_id = " + station.preset_id);
				Log.d("PelvaZo", ">>>>>>>>>>>>>>> show_id = " + station.show_id);
							
			    try {
			    	// First grab the RadioTime Playlist
			    	List<String> urls = getStreamUrls(station.tune_url);
			    	
			    	// An empty result is reported with the tune address as the stream address,
			    	// since no stream was found.
			    	if (urls == null || urls.isEmpty()) {
			    		station.stream_url = station.tune_url;
			    		reportErrorToRadioTime(station);
			    		pauseIfPlaying();
			    		mStatus.status = 9;
						notifyStatusChanged();
						return;
			    	}
			    	
			    	String url = urls.get(0);
			    	String tuneUrl = station.tune_url;
			    	
			    	Log.d("PelvaZo", "MPDController - Retrieved stream URL: " + url);
			    	
			    	station.stream_url = url;
			    	
			    	Song s = new Song();
	              	setMode(2);
	              	s.path = url;
	              	s.song_type = 82;
				    s.radio_station_name = station.name;
				    s.useDB = false;
				    s.album = station.name;
				    s.artist = station.subtext;
				    s.stream_url = url;
				    s.show_id = station.show_id;
				    s.station_id = station.preset_id;
					mStatus.stream_url = url;
					mStatus.station_id = station.preset_id;
					mStatus.show_id = station.show_id;
				    
			      	if( url != null && !url.endsWith("mp3") ) {	      	
			      		List<String> moreUrls = getStreamUrls(url);
			      		
			      		if( moreUrls != null && moreUrls.size() > 0 ) {
			      			tuneUrl = url;
			      			url = moreUrls.get(0);
			      			station.stream_url = url;
			      			s.stream_url = url;
			      			mStatus.stream_url = url;
			      			Log.d("PelvaZo", "Deeper retrieval of stream URL: " + url);
			      		}
			      		
			      		s.path = url;
			      		
			      		URL uStream = new URL(url);
			            URLConnection conn = uStream.openConnection();
	
	                    conn.setConnectTimeout(10000);
	                    conn.setReadTimeout(15000);
	                    conn.setRequestProperty("Icy-Metadata","1");
	                    conn.setRequestProperty("User-Agent", "iTunes/4.7 (Macintosh; N; PPC)");
			            
	                    String internalUrl = null;
			            // Only the header fields are read; the connection is closed right after,
			            // before they are examined.
			            Map<String, List<String>> resp = conn.getHeaderFields();
			            if (conn instanceof HttpURLConnection) {
			            	((HttpURLConnection) conn).disconnect();
			            }
			            if (resp == null) {
			        		station.stream_url = url;
			        		mStatus.stream_url = url;
			        		reportErrorToRadioTime(station);
				    		mStatus.status = 9;
							notifyStatusChanged();
							return;
			            }
			            for (String key : resp.keySet()) {
			            	Log.d("PelvaZo", "Response: " + key + " = " + resp.get(key));
			            	if ("icy-metaint".equals(key)) {
			            		Log.d("PelvaZo", "URL is a Shoutcast stream: " + tuneUrl);
			            		internalUrl = "http://127.0.0.1:" + serverPort + "/url=" + URLEncoder.encode(url, "UTF-8");
			            	}
			            	if ("content-type".equals(key)) {
			            		List<String> val = resp.get("content-type");
			            		Log.d("PelvaZo", "Radio station is streaming data of type: " + val);
			            		if( val != null && val.contains("audio/mpeg") ) {
			            			internalUrl = "http://127.0.0.1:" + serverPort + "/url=" + URLEncoder.encode(url.toString(), "UTF-8");
			            		}
			            	}
			            }
			            
			            if (internalUrl == null) {
			            	station.stream_url = url;
			            	mStatus.stream_url = url;
			            	s.path = url;
			            } else {
			            	station.stream_url = internalUrl;
			            	s.path = internalUrl;
			            }
			            
			      	}
			      	
	                // The station is copied into a ShoutCastStation so the rest of the controller
	                // treats it like any other station for retries, pauses and title updates.
	                ShoutCastStation shout = new ShoutCastStation();
	                shout.bitrate = station.bitrate;
	                shout.currentTitle = station.current_track;
	                shout.genre = station.genre;
	                shout.id = station.id;
	                shout.name = station.name;
	                shout.tune_url = station.tune_url;
	                shout.stream_url = station.stream_url;
	                shout.mimeType = station.mimeType;
	                shout.preset_id = station.preset_id;
	                shout.show_id = station.show_id;
	                mCurStation = shout;
	                
	                playSong(s, 0);
	                notifyStatusChanged();
		    		
			    } catch (Exception e) {
			      Log.e("PelvaZo", "Error starting playback", e);
			      reportErrorToRadioTime(station);
	    		  mStatus.status = 9;
	  			  notifyStatusChanged();
			      shutdown();
				  postResetStatus(9);
			    }
			}
		};
		
		t.start();
	}

	/**
	 * Queues status 9 through the handler, sends the report on its own thread, then stops
	 * playback, which publishes status 2 right away on the calling thread.
	 */
	private void reportErrorToRadioTime(RadioTimeStation station) {
		Log.e("PelvaZo", "Unable to get connect to RadioTime station: " + station.tune_url);
		Log.e("PelvaZo", "Issue is with connection to stream: " + station.stream_url);
    	
		// Set status
		Message msg = new Message();
		msg.what = MESSAGE_SET_STATUS;
		msg.arg1 = 9;
		handler.sendMessage(msg);
    			
		final String reportUrl = "http://opml.radiotime.com/Report.ashx?c=stream&streamUrl=" + URLEncoder.encode(station.stream_url) + "&error=404&message=Error+retrieving+stream+urls+from+Tune+url&partnerId=RADIOTIME_PARTNER_ID&serial=RADIOTIME_SERIAL";
    	Thread rep = new Thread() {
    		public void run() {
    			Log.e("PelvaZo", "Sending error report to RadioTime: " + reportUrl);
    			HttpUtils.getGet(reportUrl);
    		}
    	};
    	rep.start();
    	
    	stop();
	}
	
	/**
	 * Reads the tune address and keeps every token containing http, cut from that point; for
	 * example a line File1= followed by an address yields just the address. Splitting also breaks
	 * on spaces, so an address containing one would be cut. Null content returns null, and a read
	 * error returns whatever was found so far, possibly empty.
	 */
	public static List<String> getStreamUrls(String tuneUrl) {
		List<String> urls = new LinkedList<String>();
		try {
			String playlist = StringUtils.slurp(tuneUrl, 0xc000);
			if (playlist == null) {
				return (null);
			}
			String [] lines = playlist.split("[\r\n ]");
			for (int x = 0; x < lines.length; x++) {
				int pos = lines[x].indexOf("http");
				if (pos >= 0) {
					urls.add(lines[x].substring(pos).trim());
					Log.d("PelvaZo", "Stream found: " + lines[x].substring(pos).trim());
				}
			}
		} catch (IOException ex) {
			Log.e("PelvaZo", "Error getting stream urls", ex);
		}
		return(urls);
	}
	
}
