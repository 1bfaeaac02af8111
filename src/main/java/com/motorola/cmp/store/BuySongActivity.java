/*
 * Shows a store page for one track and lets the user preview and buy it. The artist, album and
 * title from the launching intent are sent to the merchant session on a background task, which
 * finds the matching purchasable song and its album. The result fills a header with prices,
 * artwork and a track list. Buying the song or the whole album takes two taps: the first turns the
 * button into a confirm prompt, and the second runs the purchase on a worker thread and passes the
 * resulting download jobs to the downloader service. A single MediaPlayer is shared by the header
 * preview button and the per-row previews, so starting either one resets the player and clears the
 * other's state. Login, the EULA prompt and a Wi-Fi warning dialog can each interrupt the flow,
 * which resumes through initLayout, onResume or purchaseContinueHandler.
 */
package com.motorola.cmp.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.SongListPurchaseAdapter;
import com.motorola.cmp.adapters.SongListPurchaseAdapter.OnPreviewListener;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.activity.MyDownloadsActivity;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.model.DownloadJob;
import com.motorola.cmp.service.PelvaZoDownloader;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.Eula;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.concurrent.UserTask;
import com.pelvazo.common.exception.AuthenticationException;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.store.AlbumPurchaseInfo;
import com.pelvazo.common.partner.store.MerchantSession;

/**
 * Implements the EULA callback so that agreeing to the store terms continues to initLayout.
 */
public class BuySongActivity extends ListActivity 
		implements Eula.OnEulaAgreedTo {

	/**
	 * Intent extra keys read by songInfoFromBundle to build the lookup query.
	 */
	public static final String KEY_ALBUM_TITLE = "album_title";
	public static final String KEY_ARTIST_NAME = "artist_name"; 
	public static final String KEY_SONG_TITLE = "song_title"; 

	/**
	 * Key in the private preferences file; when it is true, needWifiWarning skips the Wi-Fi
	 * warning.
	 */
	public static final String PREF_NO_WIFI_CHECK = "wifi_check_flag";
	
	/**
	 * Keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_SONG_INFO = "song_info"; 
	private static final String KEY_BUY_MODE = "buy_mode"; 
	private static final String KEY_ALBUM_INFO = "album_info"; 

	/**
	 * Request code for PartnerLoginActivity, matched in onActivityResult.
	 */
	private static final int LOGIN_ACTIVITY = 1; 
	
	/**
	 * Values stored in mBuyMode so the right purchase is repeated after login or the Wi-Fi
	 * warning.
	 */
	static class BuyMode {
		public static int SONG = 0;
		public static int ALBUM = 1;
	}

	// A private class to stuff a pair of objects into one. 
	private final class MediaInfo {

		/**
		 * Negative codes kept in mError; the default of zero means both infos were filled.
		 */
		public static final int SONG_INFO_UNAVAILABLE = -1;
		public static final int COMMUNICATION_EXCEPTION = -2;
		
		public SongInfo mSongInfo;
		public AlbumInfo mAlbumInfo; 
		
		public int mError; 
	}

	private TextView mArtistName;
	private TextView mAlbumTitle;
	private ImageView mSongPreviewButton;
	private TextView mSongAlbumTitle;
	private TextView mSongTitle;
	private Button mBuyAlbumButton;
	private Button mBuySongButton;

	private RemoteImageView mAlbumArt;

	/**
	 * Holds BuyMode.SONG or BuyMode.ALBUM; it is 0, the SONG value, until a buy button is pressed
	 * or state is restored.
	 */
	private int mBuyMode;
	/**
	 * Set when login returns OK so onResume retries the purchase in mBuyMode; it is cleared only
	 * after a successful purchase.
	 */
	private boolean mBuyFlag = false;
	
	/**
	 * Two-tap confirmation state: false means the next tap only shows the confirm label, and true
	 * means the next tap purchases. Each is reset to false only after a successful purchase.
	 */
	private boolean mConfirmSongFlag = false; 
	private boolean mConfirmAlbumFlag = false; 
	
	private SongListPurchaseAdapter mAdapter;
	private MediaPlayer mMediaPlayer;
	private SongInfo mSongInfo;
	private AlbumInfo mAlbumInfo; 
	
	/**
	 * The artist, album and title from the intent, used as the SongInfoTask query; mSongInfo and
	 * mAlbumInfo hold the store's answer.
	 */
	private SongInfo mSongInfoBootstrap; 
	
	/**
	 * The running lookup task, handed across configuration changes through
	 * onRetainNonConfigurationInstance.
	 */
	private SongInfoTask mGetSongInfo; 
	
	private ProgressDialog mProgressDialog;
	private ProgressBar mSongPreviewProgress;
	private View mProgressView;
	private View mMainLayout;
	
	private MerchantSession mMerchantSession; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy_song_activity);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The header is attached as the list's first row, so its views below are reached through
		// the activity's view tree.
		getListView().addHeaderView(inflater.inflate(R.layout.buy_song_activity_header, null));

		// The hardware volume keys adjust the music stream, which both preview paths play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mMainLayout = findViewById(R.id.main_layout); 
		mBuySongButton = (Button)findViewById(R.id.purchase_song_button);
		mBuySongButton.setOnClickListener(mBuySongButtonListener);
		
		
		mSongTitle = (TextView)findViewById(R.id.song_title);
		mSongAlbumTitle = (TextView)findViewById(R.id.song_album_title);

		mSongPreviewButton = (ImageView)findViewById(R.id.preview_button);
		mSongPreviewProgress = (ProgressBar)findViewById(R.id.preview_button_progress); 

	    mAlbumArt = (RemoteImageView)findViewById(R.id.album_art_thumbnail);
		mAlbumTitle = (TextView)findViewById(R.id.album_title);
		mArtistName = (TextView)findViewById(R.id.artist_name);
		
		mBuyAlbumButton = (Button)findViewById(R.id.purchase_album_button);
		mBuyAlbumButton.setOnClickListener(mBuyAlbumButtonListener);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.please_wait);
		// Not cancelable, so Back cannot close it during a purchase; it is closed by
		// dismissProgressDialog or onPause.
		mProgressDialog.setCancelable(false);
		
		mProgressView = findViewById(R.id.progress); 
		
		Intent i = getIntent(); 
		Bundle b = i.getExtras();

		// The intent must carry extras, because songInfoFromBundle reads b without a null check.
		mSongInfoBootstrap = songInfoFromBundle(b); 
		
		
		mMerchantSession = AppConfigSettings.getNewMerchantSession(this); 
		
		// Setup partner logo
		ImageView logo = (ImageView)findViewById(R.id.brand_logo); 
		logo.setImageDrawable(mMerchantSession.getBrandLogoDrawable()); 

		// This one player serves both the header preview and the row previews.
		mMediaPlayer = new MediaPlayer();

		// After a restart, the saved infos let initLayout show the page without a new lookup.
		if(savedInstanceState != null) {
			mSongInfo = savedInstanceState.getParcelable(KEY_SONG_INFO); 
			mAlbumInfo = savedInstanceState.getParcelable(KEY_ALBUM_INFO); 
			mBuyMode = savedInstanceState.getInt(KEY_BUY_MODE); 
		}
		
		// now check to see if we need to show the eula dialog, etc
		String message_name = mMerchantSession.getEulaMessageResName(); 
		String title_name = mMerchantSession.getEulaTitleResName(); 
		
		// Both ids stay 0 unless both resource names are non-empty, and getIdentifier returns 0
		// for a name that does not resolve.
		int message_id = 0, title_id = 0; 
		if (StringUtils.hasChars(message_name)&& StringUtils.hasChars(title_name)) {
			message_id = getResources().getIdentifier(message_name, "string", getPackageName()); 
			
			title_id = getResources().getIdentifier(title_name, "string", getPackageName()); 
		}
		
		// Checks run in order. A partner that needs login before browsing goes to the login screen
		// first. With no EULA resources the page loads at once. Otherwise Eula.show returns true
		// when no prompt is needed; when it shows a prompt, onEulaAgreedTo loads the page later.
		if (mMerchantSession.requiresPreemptiveAuth() && !mMerchantSession.isAuthenticated()) {
			Intent loginIntent = new Intent(this, PartnerLoginActivity.class);
			startActivityForResult(loginIntent, LOGIN_ACTIVITY); 
		} else if (message_id <= 0 || title_id <= 0) {
			initLayout(); 
		} else if (Eula.show(this, "eula_store", message_id, title_id, R.string.eula_accept, R.string.eula_refuse)) {
			// Eula not shown, all sounds good
			initLayout(); 
		}
	}
	
	@Override 
	protected void onPause() {
		// Stops any preview and closes the progress dialog when the screen leaves the foreground.
		mMediaPlayer.stop(); 
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss(); 
		}
		
		// The lookup is cancelled only when the activity is finishing; on a configuration change
		// it keeps running and is handed to the new instance.
		if (isFinishing() && mGetSongInfo != null) {
			mGetSongInfo.cancel(true); 
			mGetSongInfo = null; 
		}
		
		super.onPause(); 
	}
	
	/**
	 * Bundle.getString returns null for an absent key, so a missing extra leaves that query field
	 * null.
	 */
	private SongInfo songInfoFromBundle(Bundle b) {
		SongInfo ret = new SongInfo(); 
		ret.album = b.getString(KEY_ALBUM_TITLE); 
		ret.artist = b.getString(KEY_ARTIST_NAME); 
		ret.title = b.getString(KEY_SONG_TITLE); 
		
		return ret; 
	}
	
	/**
	 * Requires both mSongInfo and mAlbumInfo to be non-null. Each buy button shows the store
	 * price, or a generic get label when the price string is empty.
	 */
	private void showSongInfo() {
		mSongTitle.setText(mSongInfo.title); 
		
		if (StringUtils.hasChars(mSongInfo.price)) {
			mBuySongButton.setText(mSongInfo.price);
		} else {
			mBuySongButton.setText(R.string.get_song); 
		}
		
		if (StringUtils.hasChars(mAlbumInfo.price)) {
			mBuyAlbumButton.setText(mAlbumInfo.price);
		} else {
			mBuyAlbumButton.setText(R.string.get_album); 
		}
		
		// Preview listeners are attached only here, once mSongInfo is set, because the header
		// listener reads its sample_url.
		mSongPreviewButton.setOnClickListener(songPreviewListener);
		mSongPreviewProgress.setOnClickListener(songPreviewListener); 
		
		// Set the album artwork
		mAlbumArt.setImageUrl(mAlbumInfo.album_art_url, true); 
	
		mAlbumTitle.setText(mAlbumInfo.album); 
		mArtistName.setText(mAlbumInfo.getAlbumArtist()); 
		
		mAdapter = new SongListPurchaseAdapter(this, mPreviewListener, mAlbumInfo.songs);
		getListView().setAdapter(mAdapter);
		
		// Reveals the content and hides the loading spinner.
		mMainLayout.setVisibility(View.VISIBLE); 
		mProgressView.setVisibility(View.GONE); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case LOGIN_ACTIVITY: {
				// A successful login sets mBuyFlag so that onResume, which runs after this
				// callback, retries the purchase in mBuyMode. initLayout also loads the page when
				// a preemptive login had held it back.
				if(resultCode == RESULT_OK) {
					mBuyFlag = true; 
					initLayout(); 
				} else {
					// A cancelled login closes the screen only when the partner needs login to
					// browse; otherwise the page stays open.
					if (mMerchantSession.requiresPreemptiveAuth()) {
						finish(); 
					}
				}
				break; 
			}
		}
	}
	
	/**
	 * Handles the per-row preview button as a toggle. A playing row stops, a row still preparing
	 * is marked cancelled, and any other row resets the header preview, clears the other rows and
	 * starts preparing its own sample.
	 */
	private final OnPreviewListener mPreviewListener = new OnPreviewListener() {
		// Set when a row is tapped while preparing; the next onPrepared consumes it and skips
		// start. It is shared by all rows, so it applies to whichever preparation completes next.
		private boolean _cancelFlag = false;

		public void onPreviewStart(SongInfo song, final int position) {
			// The header preview's controls are reset first, because the shared player is about to
			// be reused.
			stopMainPreview(); 
			
			if (mAdapter.isPlayingPreview(position)) {
				mMediaPlayer.stop(); 
				mAdapter.setPreviewState(position, false);
			}
			else if (mAdapter.isPreparingPreview(position)) {
				mAdapter.setPreparingPreviewState(position, false);
				_cancelFlag = true;
			} else {

				mAdapter.cancelAllPreviews(position); 
				
				SongInfo songInfo = (SongInfo)mAdapter.getItem(position);
				
				mAdapter.setPreparingPreviewState(position, true);
				
				try {
					// Pause any playing audio
			    	Intent intent = new Intent(BuySongActivity.this, PelvaZoMPD.class);
			    	intent.setAction("pelvazo.intent.action.PAUSE_IF_PLAYING");
			    	startService(intent); 
			    	
					// reset returns the player to idle, so setDataSource is allowed whatever it
					// played before. position is final, so every callback updates the same row.
					mMediaPlayer.reset(); 
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
					mMediaPlayer.setDataSource(songInfo.sample_url);
					mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
	
						public void onPrepared(MediaPlayer mp) {
							if (!_cancelFlag) { 
								mAdapter.setPreviewState(position, true);
								mp.start();
							} else {
								_cancelFlag = false;
								mAdapter.setPreviewState(position, false);
							}
						}	
					});

					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						
						public void onCompletion(MediaPlayer mp) {
							mAdapter.setPreviewState(position, false);
						}
					});

					mMediaPlayer.setOnErrorListener(new OnErrorListener() {

						public boolean onError(MediaPlayer mp, int what, int extra) {
							// Returning false makes the player also call the completion listener,
							// which clears the row's playing state.
							MessageDialog.showOk(new ErrorDialog(BuySongActivity.this), BuySongActivity.this.getString(R.string.error_playing_audio_sample));
							return false;
						}
						
					});
					
					// Preparation runs asynchronously; playback starts only in onPrepared.
					mMediaPlayer.prepareAsync();
	
				} catch(Exception e) {
					mAdapter.setPreviewState(position, false);
					Log.e(getString(R.string.app_name), "Exception playing audio sample", e);
				}
			}
		}		
	};

	/**
	 * True while the header preview is preparing or playing; stopMainPreview also clears it when a
	 * row preview starts.
	 */
	public boolean mainSongPreviewing = false; 
	private final OnClickListener songPreviewListener = new OnClickListener() {

		// isPlaying is false during preparation, so a stop tap in that window is recorded here;
		// onPrepared then consumes it instead of starting playback.
		private boolean _booleanStoppedWhilePreparing;
		
		public void onClick(View v) {
			if(BuySongActivity.this.mainSongPreviewing) {
				// If we are currently previewing, stop
				
				// TODO: This could get confusing, switchSongPreviewingButtons() 
				// would be a bit more expressive.
				mSongPreviewButton.setImageResource(R.drawable.button_play_sample);
				mSongPreviewButton.setVisibility(View.VISIBLE);
				mSongPreviewProgress.setVisibility(View.GONE);
				mainSongPreviewing = false; 

				if(!mMediaPlayer.isPlaying()) 
					_booleanStoppedWhilePreparing = true; 
				else
					mMediaPlayer.stop(); 

			} else {
				try {
					// The button is swapped for a spinner while preparing. Its image is set to
					// stop now, so it shows stop when onPrepared brings it back.
					mainSongPreviewing = true; 
					mSongPreviewButton.setVisibility(View.GONE);
					mSongPreviewProgress.setVisibility(View.VISIBLE);
					mSongPreviewButton.setImageResource(R.drawable.button_stop_sample);
					mAdapter.cancelAllPreviews(-1);
					
					// Pause any playing audio
			    	Intent intent = new Intent(BuySongActivity.this, PelvaZoMPD.class);
			    	intent.setAction("pelvazo.intent.action.PAUSE_IF_PLAYING");
			    	startService(intent); 

					mMediaPlayer.reset();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
					mMediaPlayer.setDataSource(mSongInfo.sample_url);
					mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
		
						public void onPrepared(MediaPlayer mp) {
							if(_booleanStoppedWhilePreparing) {
								mSongPreviewButton.setImageResource(R.drawable.button_play_sample);
								_booleanStoppedWhilePreparing = false; 
								mainSongPreviewing = false; 
								mSongPreviewButton.setVisibility(View.VISIBLE);
								mSongPreviewProgress.setVisibility(View.GONE);
							} else {
								mSongPreviewButton.setVisibility(View.VISIBLE);
								mSongPreviewProgress.setVisibility(View.GONE);
								
								// Start the tune.
								mp.start();
							}
						}	
					});
					
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {						
						public void onCompletion(MediaPlayer mp) {
							// When playback ends the button shows play again; it stays visible, so
							// only its image changes.
							mSongPreviewButton.setImageResource(R.drawable.button_play_sample); 
							mainSongPreviewing = false; 
						}
					});
					
					mMediaPlayer.setOnErrorListener(new OnErrorListener() {
	
						public boolean onError(MediaPlayer mp, int what, int extra) {
							// TODO: This could be better: handle the error by changing the icon
							
							if(!isFinishing()) {
								new AlertDialog.Builder(BuySongActivity.this).setMessage(R.string.error)
								.setTitle(R.string.error_playing_audio_sample)
								.show();
							}
							// Returning false also triggers onCompletion, which resets the button
							// to play.
							return false;
						}
					});
					mMediaPlayer.prepareAsync();
				} catch(Exception e) {
					// Set the preview button to "play" 
					mSongPreviewButton.setImageResource(R.drawable.button_play_sample);
					mainSongPreviewing = false; 

					Log.e(getString(R.string.app_name), "Exception playing audio sample", e);
					MessageDialog.showOk(new ErrorDialog(BuySongActivity.this), BuySongActivity.this.getString(R.string.error_playing_audio_sample));
				}
			}
		}
	};

	/**
	 * Each buy button records which purchase is in progress, so a resume after login or the Wi-Fi
	 * warning repeats the right one.
	 */
	private final OnClickListener mBuySongButtonListener = new OnClickListener() {
		public void onClick(View v) {
			mBuyMode = BuyMode.SONG; 
			purchaseSong();
		}
	};

	private final OnClickListener mBuyAlbumButtonListener = new OnClickListener() {
		public void onClick(View v) {
			mBuyMode = BuyMode.ALBUM; 
			purchaseAlbum();
		}
	};
	
	// Called by the WifiWarning dialog
	private final Runnable purchaseContinueHandler = new Runnable() {
		@Override
		public void run() {
			mWifiContinueFlag = true;
			if(mBuyMode == BuyMode.SONG) {
				purchaseSong();
			} else if(mBuyMode == BuyMode.ALBUM) {
				purchaseAlbum();
			}
		}
	};

	/**
	 * One-shot bypass of the Wi-Fi warning; the purchase thread clears it once past the check.
	 */
	private boolean mWifiContinueFlag; 
	
	/**
	 * Resets only the header preview's controls and flag; the player itself is left for the caller
	 * to reuse.
	 */
	protected void stopMainPreview() {
		mSongPreviewButton.setVisibility(View.VISIBLE);
		mSongPreviewProgress.setVisibility(View.GONE);
		mSongPreviewButton.setImageResource(R.drawable.button_play_sample);
		mainSongPreviewing = false;
	}
	
	/**
	 * Works in two steps. The first call only switches the button to the confirm label. With the
	 * flag set, an unauthenticated session goes to login and returns through mBuyFlag and
	 * onResume. Otherwise the purchase runs on a new thread, which may stop at the Wi-Fi warning
	 * and be re-entered from purchaseContinueHandler.
	 */
	private void purchaseAlbum() {		
		// First, ask for confirmation. 
		if(!mConfirmAlbumFlag) {
			// Update the button text and set the confirm flag
			mBuyAlbumButton.setText(R.string.confirm); 
			mConfirmAlbumFlag = true; 
		} else {
			mBuyMode = BuyMode.ALBUM;
			if (!mMerchantSession.isAuthenticated()) {
				Intent loginIntent = new Intent(this, PartnerLoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_ACTIVITY); 
			} else {
				// Restores the price label while the purchase runs. The confirm flag stays set, so
				// a retry after an error or the Wi-Fi warning does not ask for confirmation again.
				mBuyAlbumButton.setText(mAlbumInfo.price); 
				mConfirmAlbumFlag = true; 
				
				mProgressDialog.setMessage(getString(R.string.purchasing_album));
				mProgressDialog.show();
				
				// Start a thread to handle the purchase.
				new Thread(new Runnable() {
					public void run() {
						try {
							if(needWifiWarning() && !mWifiContinueFlag) {
								showWifiWarning();
							} else {
								mWifiContinueFlag = false;
								
								
								// A blocking store call, so it runs on this worker thread; its
								// AuthenticationException and CommunicationException are handled
								// below.
								AlbumPurchaseInfo info = mMerchantSession.purchaseAlbum(mAlbumInfo); 
								DownloadJob [] djArray = getJobsForAlbum(info); 
								
								// dismissProgressDialog and showToast post to the UI thread, so
								// they can be called from this worker.
								dismissProgressDialog();
								Intent i = new Intent(BuySongActivity.this, PelvaZoDownloader.class);
								// The downloader service receives the job for every track in one
								// intent.
								i.putExtra("download_job_array", djArray);
								startService(i);
			
								// success
								int toastMessageResource = R.plurals.N_songs_purchased;
								if(mMerchantSession.wifiDownloadOnly() && !AndroidUtils.isWifiActive(BuySongActivity.this)) {
									toastMessageResource = R.plurals.N_songs_purchased_wifi_blocked;
								}
								
								// The count comes from the album shown; for 12 songs, the plural
								// form for 12 is chosen and filled in with 12.
								String message = getResources().getQuantityString(toastMessageResource, mAlbumInfo.songs.length, mAlbumInfo.songs.length);
								showToast(message);

								
								// Only a completed purchase clears these flags, so the next tap
								// asks for confirmation again.
								mBuyFlag = false;
								mConfirmAlbumFlag = false; 
							}
						} catch (AuthenticationException e) {
							// show the authentication error
							Log.d(getString(R.string.app_name), "Purchase album failed", e);
							dismissProgressDialog();
							showAuthError(e.getMessage()); 
						} catch (CommunicationException e) {
							// Some error. Probably failed network.
							// Show the error prompt
							Log.d(getString(R.string.app_name), "Purchase album failed", e);
							dismissProgressDialog(); 
							showCommunicationsError(); 
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Same two-step flow as purchaseAlbum, for the single song in mSongInfo.
	 */
	private void purchaseSong() {
		// First, ask for confirmation. 
		if(!mConfirmSongFlag) {
			// Update the button text and set the confirm flag
			mBuySongButton.setText(R.string.confirm); 
			mConfirmSongFlag = true; 
		} else {
			mBuyMode = BuyMode.SONG; 
			if (!mMerchantSession.isAuthenticated()) {
				Intent loginIntent = new Intent(this, PartnerLoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_ACTIVITY); 
			} else {
				mBuySongButton.setText(mSongInfo.price); 
				mConfirmSongFlag = true; 
				
				mProgressDialog.setMessage(getString(R.string.purchasing_song));
				mProgressDialog.show();
				
				// Start a thread to handle the purchase.
				new Thread(new Runnable() {
					public void run() {
						try {
							if(needWifiWarning() && !mWifiContinueFlag) {
								showWifiWarning();
							} else {
								mWifiContinueFlag = false;
								
								// getDownloadJob treats the result's song as a single-song
								// purchase only if its song_id is non-null.
								DownloadJob dj = getDownloadJob(mMerchantSession.purchaseSong(mSongInfo).song);
								
								dismissProgressDialog();
								Intent i = new Intent(BuySongActivity.this, PelvaZoDownloader.class);
								i.putExtra("download_job", (Parcelable) dj);

								startService(i);
			
								// success
								int toastMessageResource = R.plurals.N_songs_purchased;
								if(mMerchantSession.wifiDownloadOnly() && (!AndroidUtils.isWifiActive(BuySongActivity.this))) {
									toastMessageResource = R.plurals.N_songs_purchased_wifi_blocked;
								}
								
								// Exactly one song, so both the quantity and the inserted number
								// are 1.
								String message = getResources().getQuantityString(toastMessageResource, 1, 1);
								showToast(message);

								
								mBuyFlag = false;
								mConfirmSongFlag = false; 
							}
						} catch (AuthenticationException e) {
							// show the authentication error
							Log.d(getString(R.string.app_name), "Purchase song failed", e);
							dismissProgressDialog();
							showAuthError(e.getMessage()); 
						} catch (CommunicationException e) {
							// Some error. Probably failed network.
							// Show the error prompt
							Log.d(getString(R.string.app_name), "Purchase song failed", e);
							dismissProgressDialog(); 
							showCommunicationsError(); 
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Called from the purchase thread; it closes the progress dialog and opens the warning on the
	 * UI thread.
	 */
	private void showWifiWarning() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(!isFinishing()) {
					dismissProgressDialog(); 
					showDialog(R.id.wifi_warning_dialog);
				}
			}
		});
	}

	/**
	 * A warning is needed only when Wi-Fi is off, the user has not turned the check off, and the
	 * partner allows downloads only on Wi-Fi. For example, Wi-Fi off, preference unset and
	 * wifiDownloadOnly true give true.
	 */
	private boolean needWifiWarning() {
		if(AndroidUtils.isWifiActive(BuySongActivity.this)) {
			return false;
		}
		
		if(getSharedPreferences("PelvaZoPrefsFile", MODE_PRIVATE).getBoolean(PREF_NO_WIFI_CHECK, false)) {
			return false;
		}
		
		return mMerchantSession.wifiDownloadOnly(); 
	}
	
	/**
	 * Builds one job per song in the purchase result, in order, so the array length equals that
	 * song count.
	 */
	private DownloadJob[] getJobsForAlbum(AlbumPurchaseInfo albumPurchaseInfo) {
		
		DownloadJob [] ret = new DownloadJob[albumPurchaseInfo.album.songs.length]; 
		int i = 0; 
		for(SongInfo song : albumPurchaseInfo.album.songs) {
			ret[i++] = getDownloadJob(song);
		}
		return ret; 
	}
	
	private DownloadJob getDownloadJob(SongInfo song) {
		// Files go under the external storage music folder in an artist/album subfolder, named
		// track number, dash, title, .mp3. Artist and album go through sanitizeFat32; the file
		// name does not.
		String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/music";
		String partnerProductId = song.song_id; 
		// 1 = song purchase, 2 = album purchase
		int purchaseType = 1; 
		// With no song_id, the album id and type 2 are recorded instead.
		if (partnerProductId == null) {
			partnerProductId = song.album_id; 
			purchaseType = 2; 
		}
		// For example, artist A, album B, track 3 and title T, if sanitizeFat32 leaves them
		// unchanged, give the name "T - A", the folder music/A/B and the file "3-T.mp3".
		DownloadJob job = new DownloadJob(song.download_url, 
									song.title + " - " + song.artist, 
									DOWNLOAD_DIR + "/" + 
										DownloadJob.sanitizeFat32(song.artist) + "/" + 
										DownloadJob.sanitizeFat32(song.album), 
									song.track_no+"-"+song.title+".mp3",
									partnerProductId, 
									purchaseType, 
									mMerchantSession.supportsRepurchase()); 
		
		return job; 
	}

	/**
	 * Posted to the UI thread because the purchase threads call it; skipped once the activity is
	 * finishing.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(!isFinishing()) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	
	/**
	 * Shows the exception's message from a failed purchase in a dialog on the UI thread.
	 */
	private void showAuthError(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(!isFinishing()) {
					new AlertDialog.Builder(BuySongActivity.this)
					.setTitle(R.string.error)
					.setMessage(msg)
					.show();
				}				
			}
		});
	}
	
	private void showCommunicationsError() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(!isFinishing()) {
					MessageDialog.showOk(new ErrorDialog(BuySongActivity.this));
				}
			}
		}); 
	}
	
	/**
	 * The null and isShowing checks make repeated calls harmless, for example one from the
	 * purchase thread and one from showWifiWarning.
	 */
	private void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(!isFinishing()) {
					if(mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Shown when the lookup ends with an exception; its only button closes the screen.
	 */
	private void serverUnavailable() {
		if(!isFinishing()) {
			new AlertDialog.Builder(this).setMessage(R.string.communications_error)
			.setTitle(R.string.error)
			.setNegativeButton(R.string.go_back, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					BuySongActivity.this.finish();
				}
			}).setTitle(R.string.no_results)
			.show();
		}
	}

	/**
	 * The framework builds this dialog once per id and reuses it; it receives
	 * purchaseContinueHandler to resume the purchase.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		switch(id) {
		case R.id.wifi_warning_dialog:
			d = new WifiWarningDialog(this, purchaseContinueHandler);
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
	}

	/**
	 * Shown when no purchasable match was found; its button closes the screen.
	 */
	private void songUnavailable() {
		if(!isFinishing()) {
			new AlertDialog.Builder(this).setMessage(R.string.song_unavailable_for_purchase)
			.setNegativeButton(R.string.go_back, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					BuySongActivity.this.finish();
				}
			}).setTitle(R.string.no_results)
			.show();				
		}
	}
	
	/**
	 * Saving the infos lets a recreated activity skip the lookup, and mBuyMode keeps which
	 * purchase to resume.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
		
		if (outState == null) outState = new Bundle(); 
		
		outState.putParcelable(KEY_SONG_INFO, mSongInfo);
		outState.putParcelable(KEY_ALBUM_INFO, mAlbumInfo);
		outState.putInt(KEY_BUY_MODE, mBuyMode);
	}
	
	@Override
	protected void onResume() {
		super.onResume(); 
		
		// While mBuyFlag stays set after a successful login, every resume retries the pending
		// purchase. If the confirm flag is set it purchases; otherwise it only shows the confirm
		// label.
		if(mBuyFlag && (mBuyMode == BuyMode.SONG)) {
			purchaseSong(); 
		}
		if(mBuyFlag && (mBuyMode == BuyMode.ALBUM)) {
			purchaseAlbum(); 
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance () {
		// Hands a still-running lookup to the next instance, which picks it up in initLayout;
		// finished or cancelled tasks are not kept.
		if (mGetSongInfo != null && !mGetSongInfo.isCancelled() && mGetSongInfo.getStatus() != UserTask.Status.FINISHED) {
			return mGetSongInfo; 
		} else {
			return super.onRetainNonConfigurationInstance(); 
		}
	}
	
	@Override 
	protected void onStop() {
		super.onStop(); 
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu offers the downloads screen and the library's recent songs.
		getMenuInflater().inflate(R.menu.purchase_activity_menu, menu); 
		
		return true; 
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false; 
		
		switch(item.getItemId()) {
			case R.id.menu_song_downloads: {
				startActivity(new Intent(this, MyDownloadsActivity.class));
				ret = true;
				break; 
			}
			
			case R.id.menu_recently_added: {
				Intent i = new Intent(this, MainActivity.class); 
				Bundle b= new Bundle(); 
				b.putString("set_tab", "lib_songs");
				b.putInt("playlist_id", -542546); 
				i.putExtras(b); 
				startActivity(i); 
				ret = true; 
				break; 
			}
			
			default: {
				ret = super.onOptionsItemSelected(item); 
			}
		}
		
		return ret; 
	}

	/**
	 * Reached when the user accepts the store EULA shown from onCreate.
	 */
	public void onEulaAgreedTo() {
		// first time load, or the eula has been agreed to.
		initLayout(); 
	}
	
	/**
	 * Uses the saved infos if both are present. Otherwise it reuses a task retained across a
	 * configuration change, or starts a new lookup with the bootstrap query. It is reached from
	 * onCreate, from a successful login, or after EULA agreement.
	 */
	private void initLayout() {
		// check to see if we already have mSongInfo and mAlbumInfo
		if (mSongInfo != null && mAlbumInfo != null) {
			showSongInfo(); 
			return; 
		}  
			
		// just checking to see if we have a configuration change here
	    SongInfoTask si = (SongInfoTask)getLastNonConfigurationInstance(); 
	    
	    if (si != null) {
			mGetSongInfo = si; 
	    } else {
	    	mGetSongInfo = new SongInfoTask();
	    	mGetSongInfo.execute(mSongInfoBootstrap); 
	    }	
	}
	
	/**
	 * Performs the store lookup in the background: a song match by artist, album and title, then
	 * the song's album. onResults then shows the page or one of two error dialogs.
	 */
	private class SongInfoTask extends UserTask<SongInfo, Void, MediaInfo> {

		@Override
		protected MediaInfo doInBackground(SongInfo... params) throws Exception {
			MediaInfo result = new MediaInfo();
			try {
				SongInfo songInfoIn = params[0]; 
				result.mSongInfo = mMerchantSession.getSongMatch(songInfoIn.artist, songInfoIn.album, songInfoIn.title); 
				
				// A song counts as unavailable if there is no match, no song_id, or it is not
				// purchasable; the album is fetched only when none of these apply.
				if (result.mSongInfo == null || result.mSongInfo.song_id == null || !result.mSongInfo.purchasable) {
					result.mError = MediaInfo.SONG_INFO_UNAVAILABLE;
				} else {
					result.mAlbumInfo = mMerchantSession.getAlbumIdMatch(result.mSongInfo.album_id); 
				}
			} catch (Exception ex) {
				Log.d("Pelvazo", "Exception:" + ex); 
				result.mError = MediaInfo.COMMUNICATION_EXCEPTION; 
			}
			
			return result;
		}

		@Override
		protected void onResults(MediaInfo result) {
			super.onResults(result);
			
			// A zero error code means both infos were filled, so the page can be shown.
			if(result.mError == MediaInfo.SONG_INFO_UNAVAILABLE) {
				songUnavailable();
			} else if(result.mError == MediaInfo.COMMUNICATION_EXCEPTION){
				serverUnavailable();
			} else {
				mSongInfo = result.mSongInfo;
				mAlbumInfo = result.mAlbumInfo;
				
				showSongInfo();
			}
		
		}
	}
}
