/*
 * Base activity for the music player screen. Once the subclass's layout exists it finds the shared
 * player views. It turns taps on the transport buttons, album art and progress slider into
 * abstract control, seek and touch callbacks, and draws each incoming MPDStatus into the title,
 * time labels, slider, album art and lyric view. setMPDStatus keeps the latest status in mStatus,
 * and the menu actions (blip, playlist, ringtone, resync, maps, videos, details, delete) read it
 * to find the song to act on. Playlist and delete flows run through managed dialogs, and results
 * from the settings, details and resync screens reload the lyrics as needed.
 */
package com.motorola.cmp.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.LanguageServer;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.activity.SongDetailsActivity;
import com.motorola.cmp.common.dialog.CreatePlaylistDialog;
import com.motorola.cmp.common.dialog.PlaylistCreationDialog;
import com.motorola.cmp.community.external.BlipActivity;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.receiver.LyricWidgetProvider;
import com.motorola.cmp.video.GeneralVideoResultsActivity;
import com.motorola.cmp.views.AbsLyricView;
import com.motorola.cmp.views.HorizontalSlider;
import com.motorola.cmp.views.TextScroller;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.view.AbsAlbumView;

/**
 * Serves as its own click, long-click, touch and slider listener, and as the album view's image
 * listener so new art can refresh the widget.
 */
public abstract class AbsMusicPlayer extends Activity implements View.OnClickListener, HorizontalSlider.OnProgressTouchEvent, View.OnLongClickListener, View.OnTouchListener, AbsAlbumView.ImageSetListener {
	
	/**
	 * Control ids are stored as view tags by registerButton and handed back unchanged to
	 * onMusicControlClicked.
	 */
	protected static final int CONTROL_PLAY_PAUSE = 1;
	
	protected static final int CONTROL_SKIP_BACKWARDS = 3;
	
	protected static final int CONTROL_SKIP_FORWARD = 2;
	
	protected static final int CONTROL_STOP = 4;
	
	/**
	 * Bundle keys that carry a playlist's id and name from onCreatePlaylist to the already-exists
	 * dialog.
	 */
	private static final String PLAY_LIST_ID = "PlayListId";
	
	private static final String PLAY_LIST_NAME = "PlayListName";
	
	/**
	 * Request codes that onActivityResult uses to tell the settings, details and resync screens
	 * apart.
	 */
	private static final int REQUEST_RESYNC = 3;

	private static final int REQUEST_SETTINGS = 1;
	
	private static final int REQUEST_SONG_DETAILS = 2;

	/**
	 * Minimum widths for both time labels, in units that AndroidUtils.getScaledPixels converts;
	 * the long width is used for songs over an hour.
	 */
	private static final int TIME_WIDTH_LONG = 50;
	
	private static final int TIME_WIDTH_SHORT = 30;
	
	private AbsAlbumView mAlbumView;
	
	private boolean mAdEnabled = false;
	
	/**
	 * Song id captured when the add-to-playlist flow starts, so the dialog callbacks add that song
	 * even if mStatus changes before the user picks a playlist.
	 */
	private int mLastSongId;

	private AbsLyricView mLyricView;
	
	private View mPauseButton;
	
	private ProgressBar mProgBuffering;
	
	private HorizontalSlider mProgress;

	private View mSkipBack;
	
	private View mSkipForward;
	
	private View mStopButton;

	/**
	 * Starts as a fresh MPDStatus rather than null, so the first setMPDStatus call has an old
	 * status to compare with.
	 */
	private MPDStatus mStatus = new MPDStatus();
	
	/**
	 * Language code captured just before the settings screen opens, compared after it returns.
	 */
	private String mTempLanguage;
	
	private TextScroller mTitle;
	
	private TextView mTxtDuration;

	private TextView mTxtPosition;
	
	/**
	 * True while a finger is on the slider; setPosition and setBufferingProgress then leave the
	 * slider and position text alone so playback updates don't fight the drag.
	 */
	private boolean mSuspendProgUpdates = false;
	
	/**
	 * Last duration applied; -1 marks none yet, so the first real duration passes the change check
	 * in setDuration.
	 */
	private long mDur = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MemoryLeaksManager.getInstance().monitorObject(this);

		// Window features must be requested before any content is set, which is why this runs in
		// the base onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// onPostCreate runs after onCreate has finished, so the layout set there is in place and
		// the view lookups below can find their views.
		setupButtons();

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		mLyricView = (AbsLyricView) findViewById(R.id.music_lyric_view);

		setLyricViewVisibility();

		// Any of these views may be missing from a given layout, so every later use checks for
		// null first.
		mProgress = (HorizontalSlider) findViewById(R.id.music_progress);
		mAlbumView = (AbsAlbumView) findViewById(R.id.music_album_art);
		mTxtPosition = (TextView) findViewById(R.id.music_text_position);
		mTxtDuration = (TextView) findViewById(R.id.music_text_duration);
		mProgBuffering = (ProgressBar) findViewById(R.id.music_progress_buffering);
		mTitle = (TextScroller) findViewById(R.id.music_text_title);
		
		// Applies the subclass's no-data mode to the lyric view before any song is shown.
		setViewsDataUsage(isNoDataMode());
		
		if (mProgress != null)
			mProgress.setOnProgressTouchEventListener(this);
		
		if (mAlbumView != null) {
			// A tap on the album art counts as user activity, the same as touching the slider.
			mAlbumView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					viewTouched();
				}
				
			});
			
			mAlbumView.setImageSetListener(this);
		}

	}
	
	private void setLyricViewVisibility() {
		// Lyrics are shown by default; only an explicit false in the preferences hides them.
		if (!areLyricsEnabled()) {
			disableLyricView();
		} else {
			enableLyricView();
		}
		
	}
	
	private boolean areLyricsEnabled() {
	    SharedPreferences prefs = getSharedPreferences("PelvaZoPrefsFile", 0);
	    return prefs.getBoolean("lyrics_enabled", true);
	}
	
	protected Song getSong() {
		return (mStatus != null) ? mStatus.getSong() : null;
	}
	
	private void enableLyricView() {
		// don't enable lyrics for music we can't sync to.
		if (mStatus != null) {
			Song s = getSong();
			// Songs flagged lyricsDisabled keep the lyric view hidden even when the preference
			// allows lyrics.
			if (s != null && s.lyricsDisabled)
				return;
		}
		
		// Acts only on a view that is currently disabled, so repeated onResume calls don't reload
		// the song's lyrics each time.
		if (mLyricView != null && !mLyricView.isEnabled()) {
			mLyricView.setVisibility(View.VISIBLE);
			mLyricView.setEnabled(true);
			if (mStatus != null) {
				mLyricView.setSong(getSong(), LanguageServer.getDefaultLanguage(this), true);
			}		
			
			View fakeLyric = findViewById(R.id.music_lyric_fake);
			if (fakeLyric != null) {
				fakeLyric.setVisibility(View.GONE);
			}
		}
	}

	private void disableLyricView() {
		if (mLyricView != null) {
			mLyricView.setVisibility(View.GONE);
			mLyricView.setEnabled(false);
			
			// The placeholder view takes the place of the hidden lyric view, and enableLyricView
			// hides it again.
			View fakeLyric = findViewById(R.id.music_lyric_fake);
			if (fakeLyric != null) {
				fakeLyric.setVisibility(View.VISIBLE);
			}		
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Ad state is turned off whenever the screen leaves the foreground.
		setAdViewEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Settings may have changed while paused, so data mode and lyric visibility are applied
		// again on each return.
		setViewsDataUsage(isNoDataMode());
		setLyricViewVisibility();
	}
	
	/**
	 * In no-data mode the lyric view is set to cache only; otherwise it may fetch.
	 */
	private void setViewsDataUsage(boolean no_data) {
		if (mLyricView != null)
			mLyricView.setCacheOnly(no_data);
		
		setAdViewEnabled(false);
	}
	
	private void setAdViewEnabled(boolean b) {
		mAdEnabled = b;
	}
	
	protected void onAdVisibilityChanged(boolean visible) {

	}

	public boolean isAdAvailable() {
		return mAdEnabled;
	}

	public boolean isAdViewEnabled() {
		return false;
	}

	public View getPauseButton() {
		return mPauseButton;
	}

	public View getSkipBackButton() {
		return mSkipBack;
	}

	public View getSkipForwardButton() {
		return mSkipForward;
	}

	public View getStopButton() {
		return mStopButton;
	}

	public AbsLyricView getLyricView() {
		return mLyricView;
	}

	public HorizontalSlider getProgressBar() {
		return mProgress;
	}

	public AbsAlbumView getAlbumView() {
		return mAlbumView;
	}

	public boolean isProgressSuspended() {
		return mSuspendProgUpdates;
	}
	
	public MPDStatus getStatus() {
		return mStatus;
	}

	private void setupButtons() {
		mPauseButton = findViewById(R.id.music_pause_play);
		mSkipBack = findViewById(R.id.music_skip_backward);
		mSkipForward = findViewById(R.id.music_skip_forward);
		mStopButton = findViewById(R.id.music_stop);

		// Each control gets this activity as its click listener and its control id as a tag;
		// onClick relies on that tag to dispatch.
		registerButton(mPauseButton, CONTROL_PLAY_PAUSE);
		registerButton(mSkipBack, CONTROL_SKIP_BACKWARDS);
		registerButton(mSkipForward, CONTROL_SKIP_FORWARD);
		registerButton(mStopButton, CONTROL_STOP);
	}

	private void registerButton(View v, int tag) {
		if (v != null) {
			v.setOnClickListener(this);
			v.setTag(Integer.valueOf(tag));
		}
	}
	
	/* *********** CONTROLS *********** */

	public abstract void onMusicControlClicked(int controlId);

	/**
	 * Consulted by setViewsDataUsage and by onSongChanged when choosing the album view's data mode
	 * flag.
	 */
	public abstract boolean isNoDataMode();

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();

		// Views without an Integer tag are ignored, so only buttons set up by registerButton reach
		// onMusicControlClicked.
		if (tag instanceof Integer) {
			onMusicControlClicked((Integer) tag);
		}
	}

	
	@Override
	public void onProgressMouseEvent(View v, MotionEvent event, long progress) {
		
		viewTouched();
		
		// Down and move preview the dragged time without seeking; up seeks once to the final
		// value; cancel resumes updates without seeking.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mSuspendProgUpdates = true;
			updatePositionText(progress);
			break;
		case MotionEvent.ACTION_CANCEL:
			mSuspendProgUpdates = false;
			break;
		case MotionEvent.ACTION_UP:
			// The seek is issued before updates resume, so a position update arriving meanwhile
			// cannot overwrite the slider with the old time.
			seekToPosition(progress, false);
			mSuspendProgUpdates = false;
			break;
		}
	}
	
	public abstract void viewTouched();
	
	public abstract void seekToPosition(long pos, boolean fr_chg);

	/* *********** STATUS *********** */

	public synchronized void setMPDStatus(MPDStatus status) {

		// make sure we don't display lyrics for remote files. they out of sync.
		if (status.getSong() != null && status.getSong().isRemoteFile())
			disableLyricView();
		
		// Status code 10 shows the no-playable-files toast and 11 the unsupported-type toast; both
		// helpers also finish the activity.
		if (status.status == 10)
			showNoPlayableFilesDialog();
		else if (status.status == 11)
			showUnsupportedCodecDialog();

		// The lyric view is updated on every status, not only when the song changes.
		if (mLyricView != null)
			mLyricView.setSong(status.getSong());

		// The new status is in place before onSongChanged, which gets both the old and the new
		// one: art it finds at once redraws the widget (onImageSet) from mStatus. When the song is
		// unchanged, only a changed duration is pushed.
		MPDStatus old = mStatus;
		mStatus = status;
		if (!old.getSong().equals(status.getSong()))
			onSongChanged(old, status);
		else if (old.duration != status.duration)
			setDuration(status.duration);
	}
	
	/**
	 * Takes the song from the new status, sends it to the lyric view, album view and title, then
	 * pushes its duration and position to the slider and labels.
	 */
	public void onSongChanged(MPDStatus status_old, MPDStatus status_new) {
		Song s = status_new.getSong();
		
		if (mLyricView != null)
			mLyricView.setSong(s);

		if (mAlbumView != null && s != null) {
			// Sets bit 4 unless in no-data mode, plus 2 or 3 depending on the song_type bit; e.g.
			// a type-2 song with data allowed gives 4|2 = 6, and other songs in no-data mode give
			// 3.
			if (2 == (s.song_type & 2)) {
				mAlbumView.setDataModeFlag((isNoDataMode() ? 0 : 4) | 2);
			} else {
				mAlbumView.setDataModeFlag((isNoDataMode() ? 0 : 4) | 3);
			}
			
			if ("<unknown>".equals(s.artist)) {
				Song albumSong = new Song();
                albumSong.artist = getString(R.string.unknown_artist);
                albumSong.album = s.album;
                albumSong.album_id = s.album_id;
				mAlbumView.setSong(albumSong);
			} else {
				mAlbumView.setSong(s);
			}
			
			
		}
		
		setupLabel(s);
		
		// Zero or negative values are skipped, so a status without timing leaves the previous
		// duration and position in place.
		if (status_new.duration > 0)
			setDuration(status_new.duration);
		
		if (status_new.position > 0)
			setPosition(status_new.position);
	}
	
	protected void setupLabel(Song s) {
		if (mTitle != null) {
			StringBuilder label = getLabel(s);
			if (label.length() > 0) {
				mTitle.setText(label.toString()); // Setting value again to give text if it has changed
				// Marquee scrolling only runs while the view has focus, so focus is requested
				// after each new text.
				mTitle.requestFocus(); // marquee only works if focused
			} else {
				mTitle.setText(R.string.app_name); // Setting value again to give text if it has changed
				mTitle.requestFocus(); // marquee only works if focused
			}
		}
	}
	
	public void setTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}
	
	/**
	 * Joins station, artist and title with " - ", skipping empty or "<unknown>" parts, and falls
	 * back to the file path. E.g. station empty, artist "A", title "T" builds "A - T - ", and the
	 * trailing separator is trimmed to "A - T".
	 */
	protected StringBuilder getLabel(Song s) {
		StringBuilder label = new StringBuilder();
		if (StringUtils.hasChars(s.radio_station_name)) {
			label.append(s.radio_station_name + " - ");
		}

		if (StringUtils.hasChars(s.artist) && !"<unknown>".equals(s.artist)) {
			label.append(s.artist + " - ");
		}
		if (StringUtils.hasChars(s.title) && !"<unknown>".equals(s.title)) {
			label.append(s.title + " - ");
		}
		
		if (!StringUtils.hasChars(label.toString())) { // If we still have a blank label
			if (StringUtilsExtended.hasChars(s.path)) {
				label.append(s.path);
			}
		}
		
		// Only the final separator is removed; three is the length of " - ".
		if (label.toString().endsWith(" - ")) {
			int where = label.lastIndexOf(" - ");
			label.replace(where, where+3, "");
		}
		
		return label;
	}
	
	public void setDuration(long dur) {
		// Nothing is done when the duration is unchanged. E.g. a 90-minute song exceeds one hour
		// and widens both labels to 50, while a 4-minute song keeps 30.
		if (dur != mDur) {
			int minW = TIME_WIDTH_SHORT;
			if (dur > DateUtils.HOUR_IN_MILLIS) {
				// very long song.
				minW = TIME_WIDTH_LONG;
			}
			if (mTxtDuration != null)
				mTxtDuration.setMinWidth(AndroidUtils.getScaledPixels(this, minW));
			
			// Both labels get the same minimum width so they stay aligned.
			if (mTxtPosition != null)
				mTxtPosition.setMinWidth(AndroidUtils.getScaledPixels(this, minW));
			
			mDur = dur;
			
			if (mProgress != null) {
				// The slider's maximum follows the duration, so positions map onto its full
				// length.
				mProgress.setMax(dur);
			}
			if (mTxtDuration != null) {
				mTxtDuration.setText(StringUtilsExtended.getFormattedTime(dur));
			}
		}
	}

	public void setPosition(long pos) {
		// The lyric view keeps following playback even while the slider is being dragged.
		if (mLyricView != null)
			mLyricView.setPosition(pos);

		if (!mSuspendProgUpdates) {

			if (mProgress != null) {
				mProgress.setProgress(pos);
			}

			if (mTxtPosition != null) {
				updatePositionText(pos);
			}
		}
	}
	
	public void setBufferingProgress(long progress) {
		if (!mSuspendProgUpdates && mProgress != null) {
			// Secondary progress is frozen during a drag, like the primary progress.
			mProgress.setSecondaryProgress(progress);
		}
	}
	
	public void updatePositionText(long pos) {
		// Uses the same time formatting as the duration label.
		mTxtPosition.setText(StringUtilsExtended.getFormattedTime(pos));
	}
	
	public void setShowBuffering(boolean b) {
		if (mProgBuffering != null)
			mProgBuffering.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
			
		if (mTitle != null) {
			// Only the right padding changes: 27 while buffering shows, 0 otherwise; the other
			// sides keep their values.
			mTitle.setPadding(mTitle.getPaddingLeft(), mTitle.getPaddingTop(), b ? 27 : 0, mTitle.getPaddingBottom());
		}
	}
	/* *********** Blip *********** */

	public void blipSong() {
		Intent i = new Intent(this, BlipActivity.class);
		// Passes the current song as a Parcelable extra; the song must be non-null for this and
		// the other menu actions below.
		i.putExtra("song", (Parcelable) mStatus.getSong());

		startActivity(i);
	}

	/* *********** Playlists *********** */

	public void addSongPlaylist() {
	    // The id is saved before the dialog opens, since the selection callback runs later.
	    mLastSongId = mStatus.song_id;
	    showDialog(R.id.dialog_add_to_playlist);
	}
	
	/* *********** RingToneManager *********** */

	public void setAsRingtone() {
		MediaStoreUtils.setRingtone(this, mStatus.song_id);
	}

	/* *********** Dialogs ********** */

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dlg = null;

	    switch (id) {
	        case R.id.dialog_create_playlist:
	            dlg = new CreatePlaylistDialog(this, onCreatePlaylist);
	            break;
	        case R.id.dialog_add_to_playlist:
	        	
	        	// Picking a playlist adds the saved song id; asking for a new one opens the create
	        	// dialog and then removes this one.
	        	dlg = PlaylistCreationDialog.createSelectionDialog(this, new PlaylistCreationDialog.onPlaylistSelectedListener2() {

					@Override
					public void onNameSelected(int playlist_id, String playlist_name) {
						// Removing the managed dialog means the next showDialog builds a fresh
						// list instead of reusing a cached one.
						removeDialog(R.id.dialog_add_to_playlist);
						
						MediaStoreUtils.addToPlaylist(AbsMusicPlayer.this, new int[] { mLastSongId }, playlist_id);
					}

					@Override
					public void onNewPlaylistRequested() {
						showDialog(R.id.dialog_create_playlist);
						removeDialog(R.id.dialog_add_to_playlist);
					}
	        		
	        	});
	        	break;
	        case R.id.dialog_delete_song:
	        	
	        	// Confirms deletion of one song; yes calls the subclass's deleteSong with the song
	        	// current at the time of the click.
	        	dlg = new AlertDialog.Builder(this)
				.setMessage(getResources().getQuantityString(R.plurals.N_delete_songs, 1))
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(R.id.dialog_delete_song);
					}
						
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						deleteSong(mStatus.getSong());
						
						removeDialog(R.id.dialog_delete_song);
					}
					
				})
				.show();
				
				// Dismissing by any means also removes the dialog, so it is rebuilt for the next
				// delete.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						removeDialog(R.id.dialog_delete_song);
					}
					
				});
				
	        	break;
	        default:
	            dlg = super.onCreateDialog(id);
	            break;
	    }

	    return dlg;
	}
	
	protected abstract void deleteSong(Song current);

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
	    Dialog dlg = null;

	    switch (id) {
	        case R.id.dialog_add_to_playlist_exist:
	            // The name shown in the message and the id used on confirm both come from the
	            // bundle built in onCreatePlaylist.
	            String message = String.format(getResources().getString(R.string.playlist_already_exists_new), bundle.getString(PLAY_LIST_NAME));
	            dlg = new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    removeDialog(id);
	                }
	                    
	            })
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    FlurryAgent.onEvent("playlist created");
	                    // Confirming adds the saved song to the existing playlist instead of
	                    // creating a second one with the same name.
	                    MediaStoreUtils.addToPlaylist(AbsMusicPlayer.this, new int[] { mLastSongId }, bundle.getInt(PLAY_LIST_ID));
	                    removeDialog(id);
	                }
	                
	            })
	            .show();
	                
	            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                @Override
	                public void onDismiss(DialogInterface dialog) {
	                    removeDialog(id);
	                }
	                
	            });     
	            
	            break;
	        default:
	            dlg = super.onCreateDialog(id, bundle);
	            break;
	    }

	    return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.id.dialog_create_playlist:
			((CreatePlaylistDialog) dialog).prepare(this);
			break;
		}
	}

	/* *********** Resync *********** */

	public void resyncSong() {
		Intent i = new Intent(this, LyricSyncActivity.class);
		i.putExtra("song", (Parcelable) mStatus.getSong());

		// The result returns as REQUEST_RESYNC and reloads the lyrics.
		startActivityForResult(i, REQUEST_RESYNC);
	}
	
	/* *********** Maps *********** */

	public void loadMusicMaps() {
		
		Intent i = new Intent(this, MainActivity.class);
		
		Song s = mStatus.getSong();
		
		// MainActivity is asked to open its maps tab with this song's artist and title.
		i.putExtra("set_tab", "com_maps");
		i.putExtra("artist", s.artist);
		i.putExtra("title", s.title);

		startActivity(i);
		
		// we want to close ourselves so we don't go to the maps activity when the user presses "back"
		finish();
	}
	
	/* *********** Video Results *********** */

	public void findVideos() {
		Song s = mStatus.getSong();
    	
    	Intent i = new Intent(this, MainActivity.class);
		// Opens the video results tab with the song's artist and title as search terms.
		i.putExtra("set_tab", "video_results");
    	i.putExtra(GeneralVideoResultsActivity.KEY_SEARCH_ARTIST, s.artist);
    	i.putExtra(GeneralVideoResultsActivity.KEY_SEARCH_TITLE, s.title);
    	
    	startActivity(i);
	}
	
	/* *********** Song Details *********** */

	protected void showSongDetails(boolean showStore, boolean cacheArt) {
		Intent i = new Intent(this, SongDetailsActivity.class);
		i.putExtra("song", (Parcelable) mStatus.getSong());
		i.putExtra("store", showStore);
		i.putExtra("cache_art", cacheArt);
		// A result code of 1 from this screen starts a resync.
		startActivityForResult(i, REQUEST_SONG_DETAILS);
	}
	
	/* *********** Delete Song *********** */

	public void deleteCurrentSong() {
		showDialog(R.id.dialog_delete_song);
	}

	/* *********** Settings *********** */

	public void loadSettings() {
		// Remembered so onActivityResult can tell whether the language changed in settings.
		mTempLanguage = LanguageServer.getDefaultLanguage(this).languageCode;
		
		Intent i = new Intent(this, MainPreferencesActivity.class);
		startActivityForResult(i, REQUEST_SETTINGS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SETTINGS:
			// Lyrics are reloaded in the new language only when the code differs from the one
			// captured in loadSettings.
			if (mTempLanguage != null && !mTempLanguage.equals(LanguageServer.getDefaultLanguage(this).languageCode)) {
				mLyricView.setSong(mStatus.getSong(),
						LanguageServer.getDefaultLanguage(this));
			}
			break;
		case REQUEST_SONG_DETAILS:
			// the song details screen asks for a resync
			if (resultCode == 1) {
				resyncSong();
			}
			break;
		case REQUEST_RESYNC:
			// Always reloads the lyrics after the sync screen returns, whatever its result code.
			mLyricView.setSong(mStatus.getSong(),
					LanguageServer.getDefaultLanguage(this), true);
						
			break;
		}
	}
	
	protected void showUnsupportedCodecDialog() {
		Toast.makeText(getApplicationContext(), R.string.unsupported_file_type, Toast.LENGTH_LONG).show();
		// Closing the player follows each of these error toasts.
		finish();
	}
	
	protected void showNoPlayableFilesDialog() {
		Toast.makeText(getApplicationContext(), R.string.no_playable_files, Toast.LENGTH_LONG).show();
		finish();
	}
	
	
	@Override
    protected void onStart() {
		super.onStart();
		// The session begun here is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	@Override
	public void onImageSet(AbsAlbumView sender, int resource) {
	}
	@Override
	public void onImageSet(AbsAlbumView sender, Bitmap bitmap) {
		// Each time new album art is set, a widget provider is created and asked to redraw from
		// mStatus, which already holds the new status.
		LyricWidgetProvider provide = new LyricWidgetProvider();
		provide.updateWidget(getApplicationContext(), mStatus);
	}
	
	private final CreatePlaylistDialog.OnCreatePlaylist onCreatePlaylist = new CreatePlaylistDialog.OnCreatePlaylist() {
		public void createPlaylist(String name) {
			// A non-null id means a playlist with this name already exists, so the user is asked
			// before the song is added to it.
			Integer playlistId = MediaStoreUtils.getPlaylistId(AbsMusicPlayer.this, name);
			if (playlistId != null) {
				Bundle params = new Bundle();
				params.putString(PLAY_LIST_NAME, name);
				params.putInt(PLAY_LIST_ID, playlistId.intValue());
				showDialog(R.id.dialog_add_to_playlist_exist, params);
			} else {
				// Otherwise a new playlist is created and the saved song id is added to it right
				// away.
				MediaStoreUtils.addToPlaylist(
						AbsMusicPlayer.this, new int[] { mLastSongId }, MediaStoreUtils.createPlaylist(AbsMusicPlayer.this, name));
			}
		}
	};
}
