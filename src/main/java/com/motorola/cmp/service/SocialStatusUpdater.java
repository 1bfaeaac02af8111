/*
 * Sends social network status messages and follow requests in the background from a started
 * service. A start with KEY_FOLLOW runs a follow request. Otherwise it runs a status update for
 * the network in KEY_NETWORK_NAME, using the song from KEY_SONG and the text from KEY_STATUS. Each
 * job runs on its own thread and is counted in mWorkers: the count rises on the starting thread
 * before the job thread begins and falls in that thread's finally block. tryStop stops the service
 * only at zero. Results come back as toasts posted through mHandler.
 */
package com.motorola.cmp.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.community.external.SocialNetwork;
import com.pelvazo.common.Log;
import com.pelvazo.common.RemoteImageCache;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.Song;

/**
 * Send social network status messages in background
 *
 */
public class SocialStatusUpdater extends Service {

    public static final String KEY_STATUS = "key_status";
    public static final String KEY_FOLLOW = "key_follow";
    public static final String KEY_SONG = "key_song";
    public static final String KEY_NETWORK_NAME = "key_network_name";
    
    /**
     * Bound to the thread that constructs the service, so worker threads can show toasts through
     * it.
     */
    private final Handler mHandler = new Handler();
    
    private SocialNetwork mNetwork = null;
    
    /**
     * Number of background jobs still running; the service stops only when it is zero.
     */
    private int mWorkers = 0;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Synchronized on the service, like the counter updates, so the zero check sees a settled
     * count. It runs after each start and at the end of each job, so whichever of these comes last
     * stops the service.
     */
    private synchronized void tryStop() {
        if (mWorkers == 0) {
            Log.d("PelvaZo", "SocialStatusUpdater - stopping self");
            stopSelf();
        }        
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        Log.d("PelvaZo", "SocialStatusUpdater - started");

        // Are we following?
        String follow = intent.getStringExtra(KEY_FOLLOW);
        // A follow request takes priority; a status message in the same intent is then not sent.
        if (follow != null) {
            followNetwork(follow);
        } else {
            // Nope, just blip
            final String message = intent.getStringExtra(KEY_STATUS);
            final Song song = intent.getParcelableExtra(KEY_SONG);
            final String network_name = intent.getStringExtra(KEY_NETWORK_NAME);
            // Without a network name nothing is sent, and the tryStop below stops the service at
            // once because no worker was counted.
            if (network_name != null) {
                mNetwork = new SocialNetwork(network_name);
                processUpdate(song, message, mNetwork);
            }            
        }
        
        // Any job started above has already raised mWorkers, so this stops the service only when
        // no job is pending.
        tryStop();
    }
    
    private void followNetwork(String follow) {
        // Make the user follow PelvaZo on the given social network
        synchronized (this) { mWorkers++; }
        final String network_name = follow;
        showToast(R.string.follow_starting);
        Thread t = new Thread() {
            public void run() {
                SocialNetwork net = new SocialNetwork(network_name);
                try {
                    int res = net.followPelvaZo(SocialStatusUpdater.this);
                    // 1: bad credentials, 3: network error, 4: already followed
                    switch (res) {
                        case 1:
                            showToast(R.string.follow_credentials);
                            break;
                        case 3:
                            showToast(R.string.follow_network_error);
                            break;
                        case 4:
                            showToast(R.string.follow_already_followed);
                            break;
                        // Any other code, 0 included, is reported as a successful follow.
                        default:
                            showToast(R.string.follow_ok);
                            break;
                    }
                } catch (CommunicationException e) {
                    // A communication failure shows the same toast as result code 3.
                    showToast(R.string.follow_network_error);
                } finally {
                    // Runs on every way out of the job, so the count drops once per follow and the
                    // last job to finish stops the service.
                    synchronized (SocialStatusUpdater.this) { mWorkers--; }
                    tryStop();                
                }
            }
        };
        t.start();
    }
    
    private void processUpdate(Song song, String message, SocialNetwork network) {
        // Now blip the appropriate network in the background
        synchronized (this) { mWorkers++; }
        final Song songf = song;
        final String msgf = message;
        final SocialNetwork networkf = network;
        Toast.makeText(this, R.string.sending_blip, Toast.LENGTH_SHORT).show();
        Thread t = new Thread() {
            public void run() {
                try {
                    if (networkf == null) {
                        Log.d("PelvaZo", "SocialStatusUpdater - no networks to update");
                        // nothing to do
                        mWorkers--;
                        tryStop();
                        return;
                    } else {
                        int result;
                        try {
                            result = networkf.setStatus(SocialStatusUpdater.this, songf, msgf);
                            FlurryAgent.onEvent("blip sent");
                            // Success events are logged only for result 0 on facebook or twitter;
                            // other results or networks log only the generic event.
                            if (result == 0 && networkf.getNetworkName().equals("facebook")) {
                                FlurryAgent.onEvent("fb blip success");
                            } else if (result == 0 && networkf.getNetworkName().equals("twitter")) {
                                FlurryAgent.onEvent("twitter blip success");   
                            }
                        } catch (Exception e) {
                            Log.e("PelvaZo", "Error blipping", e);
                            // treated as an unknown error
                            result = 3;
                            if (networkf.getNetworkName().equals("facebook")) {
                                FlurryAgent.onEvent("fb blip fail");
                            } else if (networkf.getNetworkName().equals("twitter")) {
                                FlurryAgent.onEvent("twitter blip fail");   
                            }
                        }
                        showResults(networkf, result);
                    }
                } catch (Exception e) {
                    Log.e("PelvaZo", "Exception in SocialStatusUpdater", e);
                } finally {
                    synchronized (SocialStatusUpdater.this) { mWorkers--; }
                    tryStop();
                }
            }
        };
        t.start();
    }
    
    /**
     * Lets worker threads show a toast by posting it to mHandler, whose thread then creates and
     * shows it.
     */
    private void showToast(final int res) {
        
        mHandler.post(new Runnable()
        { public void run()
          {    
              Toast.makeText(SocialStatusUpdater.this, res, Toast.LENGTH_LONG).show();
          }
        });        
    }
    
    /**
     * Codes 0 to 2 each have their own text; any other code, such as 3, falls back to the unknown
     * error message.
     */
    private int getMessage(SocialNetwork net, int res) {
        // 0: ok, 1: bad credentials, 2: publishing not authorized
        switch (res) {
        case 0:
            return R.string.successfully_sent_message;
        case 1:
            return R.string.error_logging_in_please_check_login_in_settings;
        case 2:
            return R.string.not_authorized_for_status_updates;
        }
        return R.string.message_not_sent_unknown_error;
    }

    /**
     * Builds a custom toast with the network's icon beside the result text; a null network shows
     * nothing.
     */
    private void showResults(final SocialNetwork net, final int result) {

        if (net != null) {
            // post to handler
            mHandler.post(new Runnable()
            { public void run()
              {    LinearLayout vert = new LinearLayout(SocialStatusUpdater.this);
                   vert.setBackgroundResource(android.R.drawable.toast_frame);
                   LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                   vert.setLayoutParams(lp);                 
                   vert.setOrientation(LinearLayout.VERTICAL);
                   LinearLayout.LayoutParams lp_txt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
                   lp_txt.setMargins(10, 0, 0, 0);
                   // Copies the wrap-content size of lp for the row and adds top and bottom
                   // margins of 5.
                   LinearLayout.LayoutParams lp_ll = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
                   lp_ll.setMargins(0, 5, 0, 5);
                   LinearLayout row = new LinearLayout(SocialStatusUpdater.this);
                   final ImageView icon = new ImageView(SocialStatusUpdater.this);
                   final TextView msg = new TextView(SocialStatusUpdater.this);
                   row.setOrientation(LinearLayout.HORIZONTAL);
                   // The bitmap comes through the listener callback rather than a return value, so
                   // the icon view is filled in whenever the logo is provided.
                   net.getIconBitmap(SocialStatusUpdater.this, new RemoteImageCache.ProviderLogoListener() {
                       public void onLogoProvided(Bitmap b) {
                           icon.setImageBitmap(b);
                       }                   
                   });
                   msg.setText(getMessage(net, result));
                   msg.setTextColor(Color.WHITE);
                   msg.setGravity(Gravity.CENTER_VERTICAL);
                   row.addView(icon, lp);
                   row.addView(msg, lp_txt);
                   vert.addView(row, lp_ll);
                   
                   Toast t = new Toast(SocialStatusUpdater.this);
                   t.setDuration(Toast.LENGTH_LONG);
                   t.setView(vert);
                   t.show();
              }
            });
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Closes the analytics session opened in onStart.
        FlurryAgent.onEndSession(this);
    }
}
