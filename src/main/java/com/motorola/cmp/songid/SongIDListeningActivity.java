/*
 * Records a short audio clip and submits it for song identification, inside a tab hosted by
 * MainActivity. onCreate either resubmits earlier SearchResults from the parent's extras or calls
 * startRecording. startRecording writes to a cache file on a background thread and starts a 100 ms
 * polling loop on mProgHandler. Once the clip passes the recorder's recommended length,
 * submitRecording stops the loop and the recorder and runs SearchTask off the main thread.
 * processSearchResults then opens a detail tab, a results tab or an error dialog, and onPause and
 * onStop stop polling, searching and recording.
 */
package com.motorola.cmp.songid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.CacheUtils;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.UserTask;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.ExternalDiskErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.songid.ProgressView;
import com.pelvazo.common.partner.songid.SearchResults;
import com.pelvazo.common.partner.songid.SongIDProvider;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Activity for showing the progress view and starting the recording process
 * when song id search is executed.
 *
 */
public class SongIDListeningActivity extends Activity {

    public static final String KEY_RESUBMIT_RECORDING = "song_id_resubmit";
    public static final String KEY_SONGID_LISTENING_START_TIME = 
    	"songid_listen_start";
	/**
	 * Wall-clock milliseconds when recording began. The poll loop measures against this value, and
	 * the next tab receives it.
	 */
	private long mStartMs;
	/**
	 * The recording target, kept across retries unless the retry in diskFull clears it so that a
	 * fresh file is named.
	 */
	private File mFile = null;
	/**
	 * Gates the rescheduling of the poll; stopUpdateThread clears it so the loop ends.
	 */
	private boolean mUpdatesActive = false;
	private ProgressView mProgress;
	private View mProgressView;
	private SearchTask mSearchTask;
	private SongIDProvider mSongIdProvider;
	/** True when we're going to result page. */
	private boolean mPressedBack = true;
	
	/** Handler of update events for progress indicator. */
    private final Handler mProgHandler = new Handler() {
        /** Handle message sent from thread scheduling updates. */
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            long cur = Calendar.getInstance().getTimeInMillis();
            // For example, with mStartMs at 1000 and a recommended length of 10000, the first tick
            // at cur 11001 or later triggers submission.
            int elapsed = (int) (cur - mStartMs);
            if (elapsed > mSongIdProvider.getRecorder()
            		.getRecommendedLength()) {
            	// submitRecording clears mUpdatesActive, so the check below schedules no further
            	// tick.
            	submitRecording();
            }
            
            if (mUpdatesActive) {
            	mProgHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSongIdProvider = AppConfigSettings.getSongIDProvider(this);
        setContentView(R.layout.song_id_listening_activity);

        mProgressView = mSongIdProvider.getProgressView(this);
        if (mProgressView != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.FILL_PARENT);
            ((LinearLayout)findViewById(R.id.progress_space))
            	.addView(mProgressView, lp);
            
            if (mProgressView instanceof ProgressView) {
            	mProgress = (ProgressView)mProgressView;
            }
        }
        // The parent must be a MainActivity, and its extras under this key decide between
        // resubmitting and recording.
        Bundle extras = ((MainActivity)getParent())
        		.getExtras("songid_listening");
        if (extras != null) {
        	SearchResults pRes = (SearchResults)extras.getParcelable(
        	    KEY_RESUBMIT_RECORDING);
        	// When extras exist but hold no resubmit entry, neither a search nor a recording
        	// starts.
        	if (pRes != null) {
        	    if (mProgress != null) {
                    mProgress.setTextLabel(getString(R.string.thinking));
                }
        	    ReSubmitSearchTask searchTask = new ReSubmitSearchTask();
        	    searchTask.execute(pRes);
        	}
        } else {
        	startRecording();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
    protected void onStart() {
        super.onStart();
        // start the analytics tracking
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }
	
	/**
	 * Shown when the cache file cannot be made or assigned. Retry starts over with a new file, and
	 * cancel sends the tab back.
	 */
	private void diskFull() {
		MessageDialog.showRetryCancel(new ExternalDiskErrorDialog(this),
        		null, new Runnable() {
            @Override
            public void run() {
                // retry
                mFile = null;
                startRecording();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // cancel
                goBack();
            }
        });
     }
	
	/**
	 * The retry button resubmits the same results object, and cancel sends the tab back.
	 */
	private void networkError(final SearchResults pRes) {
		MessageDialog.showRetryCancel(
			new NetworkErrorDialog(this), null, new Runnable() {
				@Override
				public void run() {

					// retry
					ReSubmitSearchTask todo = new ReSubmitSearchTask();
					todo.execute(pRes);
				}
			}, new Runnable() {
				@Override
				public void run() {
					// cancel
					goBack();
				}
			});
	}
       
    
    /**
     * Record sample sound in preparation for lookup.
     */
    private void startRecording() {
		long curMillis = Calendar.getInstance().getTimeInMillis();
		if (mProgress != null) {
			mProgress.setStartTime(curMillis);
            mProgress.setTextLabel(getString(R.string.listening));
		}
		
	    // The retry in diskFull clears mFile first, so a new file is named here; otherwise the
	    // earlier file is reused.
	    if (mFile == null) {
	    	try {
	    		File mFolder = CacheUtils.getCacheFolder("songid");
	    		// filename is the time in milliseconds
	    		mFile = new File(mFolder, String.valueOf(curMillis));
	        } catch (IOException e) {
	            Log.e("PelvaZo", "IO error creating File object", e);
	            diskFull();
	            return;
	        }
	    }
	    
	    try {
	    	// Creating the file here turns a disk error into an IOException in this method, which
	    	// leads to diskFull.
	    	if (mFile.exists() == false) {
	    		mFile.createNewFile();
	    	}
	    	Log.d("PelvaZo", "saving recording to: " 
	    	    + mFile.getAbsolutePath());
	    	mSongIdProvider.getRecorder().setFileName(
				mFile.getAbsolutePath());
	    } catch (IOException e) {
	    	Log.e("PelvaZo", 
	    		"Unable to set recording to save song to: " 
				+ mFile.getAbsolutePath(), e);
	    	diskFull();
		    return;
	    }
	    
	    // The recorder starts off the main thread. A failure there is only logged, and the poll
	    // loop still submits the file once the time is up.
	    Thread recorderThread = new Thread() {
	        @Override
	        public void run() {
	            try {
	                mSongIdProvider.getRecorder().start();
	            } catch (Exception e) {
	                Log.e("PelvaZo",
	                	"Unable to set recording to save song to: "
	                    + mFile.getAbsolutePath());
	            }
	        }
	    };
	    recorderThread.start();
	    
	    // Timing starts once the thread is launched, not when recording actually begins.
	    mStartMs = Calendar.getInstance().getTimeInMillis();
	    startUpdateThread();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
	    stopUpdateThread();
	    if (mSearchTask != null 
	    	&& mSearchTask.getStatus() == UserTask.Status.RUNNING) {
	    	mSearchTask.cancel(true);
	    }
	    if (mSongIdProvider.getRecorder().isRecording()) {
	    	try {
	    		mSongIdProvider.getRecorder().stop();
	    	} catch (IllegalStateException e) {
	    		Log.e("PelvaZo", 
	    			"Unable to set recording to save song to: " 
	    			+ mFile.getAbsolutePath());
	    	} finally {
	    		// Runs only if goBack has already been called, since goBack is the one place that
	    		// sets mPressedBack to false.
	    		if (!mPressedBack) {
	    			goBack();
	    		}
	    	}
	    }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        // stop the analytics tracking
        FlurryAgent.onEndSession(this);
        // Calling stopUpdateThread a second time after onPause does no harm, because it only
        // clears a flag and any pending ticks.
        stopUpdateThread();
        if (mSearchTask != null 
        	&& mSearchTask.getStatus() == UserTask.Status.RUNNING) {
        	mSearchTask.cancel(true);
        }
        if (mSongIdProvider.getRecorder().isRecording()) {
            try {
            	mSongIdProvider.getRecorder().stop();
            } catch (IllegalStateException e) {
            	Log.e("PelvaZo", 
            		"Unable to set recording to save song to: " 
            		+ mFile.getAbsolutePath());
            }            
        }
	}
	
    /**
     * Begin the loop which updates the progress view.
     */
    private void startUpdateThread() {
        mUpdatesActive = true;
        // The first tick runs at once. Each tick then schedules the next one 100 ms later while
        // the flag stays set.
        mProgHandler.sendEmptyMessage(0);
    }

    /**
     * Disable the progress view update cycle.
     */
    private void stopUpdateThread() {
        mUpdatesActive = false;
        // Removing queued ticks stops the loop even when a tick is already scheduled.
        mProgHandler.removeMessages(0);
    }
    
	private void submitRecording() {
		stopUpdateThread();
		if (mProgress != null) {
			mProgress.setTextLabel(getString(R.string.thinking));
		}
		// Stops the recorder on the main thread before SearchTask reads the file at mFile's path
		// in the background.
		mSongIdProvider.getRecorder().stop();
		mSearchTask = new SearchTask();
		mSearchTask.execute(mFile.getAbsolutePath());
	}
	
	private void processSearchResults(final SearchResults res) {
		// For example, three results open the results tab, one result opens the detail tab, and a
		// null or empty array goes to noResults.
		if (res == null || res.results == null || res.results.length <=0) {
		    noResults(res);    
		} else {
		    if (res.results.length ==1) {
	            showSongDetail(res.results[0]);
	        } else {
	            showSearchResults(res);
	        }
		}
	}
	
	private void showSongDetail(final SongInfo song) {
		Bundle b = new Bundle();
		b.putParcelable("songid_songinfo", song);
		// Both tabs receive the recording start time under the same key.
		b.putLong(KEY_SONGID_LISTENING_START_TIME, mStartMs);
		((MainActivity) this.getParent()).setCurrentTab(
				"songid_detail", b, false);
	}
	
	private void showSearchResults(final SearchResults search) {
		Bundle b = new Bundle();
		b.putParcelable("search_results", search);
		b.putLong(KEY_SONGID_LISTENING_START_TIME, mStartMs);
		((MainActivity) this.getParent()).setCurrentTab(
				"songid_results", b, false);		
   	}
	
	private void goBack() {
		// Marks that the tab has been sent back, which onPause checks.
		mPressedBack = false;
		((MainActivity) this.getParent()).goBack();
	}
	
	private void noResults(final SearchResults res) {
	    // Status 1 offers a retry, status 2 shows a message, and any other status shows nothing.
	    // With no results object at all, the screen goes back.
	    if (res == null) {
	        goBack();
	        return;
	    }
	    switch (res.status) {
    		case 1: // network error
				Log.d("PelvaZo", "SongID search network failed.");
				networkError(res);			    
    		    break;
    		case 2: // no matches
    		    Log.d("PelvaZo", "SongID completed with no results");
    		    // With both a message and a URL, the more-info button opens the URL in a browser
    		    // and keeps the screen; cancel or dismiss sends the tab back.
    		    if (StringUtils.hasChars(res.custom_message) && 
    		    	StringUtils.hasChars(res.custom_message_url)) {
                    new AlertDialog.Builder(this)
                       .setMessage(res.custom_message)
                       .setTitle(res.custom_message_title == null 
                    		   ? getString(R.string.error)
                               : res.custom_message_title)
                       .setPositiveButton(R.string.more_info, 
                    		   new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, 
                            	   final int which) {
                                   Intent browser = new Intent(
                                      Intent.ACTION_VIEW,
                                      Uri.parse(res.custom_message_url));
                                   try {
                                       startActivity(browser);
                                   } catch (ActivityNotFoundException ae) {
                                       Log.d(
                                          getString(R.string.app_name),
                                          "activity not found", ae);
                                   }
                               }
                       })
                       .setNegativeButton(R.string.cancel, 
                    		   new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, 
                            		   final int which) {
                             	   goBack();
                               }
                    	   })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(final DialogInterface dlg) {
                                   goBack();
                               }
                       })
                       .show();
    		    } else if (StringUtils.hasChars(res.custom_message)) {
    		        // With a message but no URL, both dialog callbacks send the tab back.
    		        MessageDialog.showOk(
					    new ErrorDialog(this, res.custom_message_title), 
					    res.custom_message, new Runnable() {
							@Override
							public void run() {
							    // cancel
							    goBack();
							}
						}, new Runnable() {
							@Override
							public void run() {
							    // cancel
							    goBack();
							}
						});
    		    } else {
					// With no custom message, the default no-match text is shown, and either
					// callback sends the tab back.
					MessageDialog.showOk(
					    new ErrorDialog(this), 
					    getString(R.string.sorry_no_matches),
						new Runnable() {
							@Override
							public void run() {
							    // cancel
							    goBack();
							}
						}, new Runnable() {
							@Override
							public void run() {
							    // cancel
							    goBack();
							}
						});
    				}
    				break;
	        }
	}
	
    /**
     * The async task used to process the search results.
     * 
     */
	private class SearchTask extends UserTask<String, Integer, SearchResults> {

		@Override
		protected SearchResults doInBackground(final String... params) {
			// params[0] is the absolute recording path passed in by submitRecording.
			return mSongIdProvider.getSearchResults(
				SongIDListeningActivity.this, params[0], false);
		}

		@Override
		protected void onResults(final SearchResults result) {
			super.onResults(result);
			processSearchResults(result);
		}
		
		@Override
		protected void onError(final Throwable e, final String... args) {
			super.onError(e, args);
			Log.e("PelvaZo", "Exception in SearchTask:", e);
			// a failed search offers to resend its clip, as a network error does
			SearchResults failed = new SearchResults();
			failed.status = 1;
			// networkError hands this result to ReSubmitSearchTask, so the retry receives the clip
			// path along with the status.
			failed.recording_path = args[0];
			processSearchResults(failed);
		}
    }
	
    /**
     * The async task used to process the search results.
     * 
     */
	private class ReSubmitSearchTask extends UserTask<SearchResults, 
													Integer, SearchResults> {

		@Override
		protected SearchResults doInBackground(final SearchResults... params) {
			// Runs on a background thread. params[0] holds the earlier SearchResults, taken from
			// extras or from a failed search.
			return mSongIdProvider.retryPreviousSearch(
				SongIDListeningActivity.this, params[0], false);
		}

		@Override
		protected void onResults(final SearchResults result) {
			super.onResults(result);
			processSearchResults(result);
		}
		
		@Override
		protected void onError(final Throwable e, final SearchResults... args) {
			super.onError(e, args);
			Log.e("PelvaZo", "Exception in ReSubmitSearchTask:", e);
			// Reuses the submitted object with status 1, so the network-error dialog offers
			// another retry of the same search; this repeats until a retry succeeds or the user
			// cancels.
			args[0].status = 1;
			processSearchResults(args[0]);
		}
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	
}
