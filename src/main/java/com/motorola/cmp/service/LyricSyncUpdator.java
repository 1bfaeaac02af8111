/*
 * Submits user-edited song lyrics to the lyrics server from a started service, and refreshes the
 * local lyrics cache. Each start that carries a SongLyrics extra runs one background
 * LyricSubmitTask tied to that start id. The task stops the service with its id when it finishes
 * or fails. A start without the extra stops the service at once. An analytics session opens on
 * every start and closes in onDestroy.
 */
package com.motorola.cmp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.LyricsServer;
import com.motorola.cmp.common.SongLyrics;
import com.motorola.cmp.common.UserTask;
import com.pelvazo.common.Log;
import com.pelvazo.common.db.LyricsCache;
import com.pelvazo.common.model.Song;

import java.util.ArrayList;

public class LyricSyncUpdator extends Service {

    /**
     * Intent extra key under which callers put the SongLyrics parcelable to submit.
     */
    public static String KEY_SONG_LYRICS = "lyrics";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);		
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        	    
        // A restart of the sticky service comes without an intent.
        SongLyrics sl = intent == null ? null : intent.getParcelableExtra(KEY_SONG_LYRICS);
        
        // A start without the lyrics extra only opens the analytics session and stops again.
        if (sl != null) {
       	
        	LyricSubmitTask task = new LyricSubmitTask(startId);
        	task.execute(new SongLyrics[] {sl});
	        // The toast only confirms that the submission was queued; the server result arrives
	        // later in the task and is not shown.
	        Toast.makeText(this, R.string.sync_submitted, Toast.LENGTH_LONG).show();
                  
	        // refresh local lyrics cache
	        if (sl.getSong().useDB) {
	            // The cache is written right away, whatever the server later answers, with a
	            // version one above the song's current database version, so 3 is stored as 4.
	            LyricsCache.storeLyrics(getApplicationContext(), sl.getSong(), (ArrayList) sl.getAllLyrics(), sl.getSong().current_db_lyric_version + 1);
	        } else {
	        	Log.d("PelvaZo", "Not caching lyrics for song:"+sl.getSong().toString());
	        }
        } else {
        	stopSelf(startId);
        }
		
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        FlurryAgent.onEndSession(this);
    }
	
    private class LyricSubmitTask extends UserTask<SongLyrics, Integer, Boolean> {
        private final int mStartId;

        public LyricSubmitTask(int startId) {
            mStartId = startId;
        }
  
        @Override 
	    protected Boolean doInBackground(SongLyrics... params) {
	    	LyricsServer ls = new LyricsServer();
	    	Song res = ls.sendLyricsToServer(LyricSyncUpdator.this, params[0]);
	    	// Success means the server returned a Song; a null reply counts as not sent.
	    	return Boolean.valueOf(res != null);
	    }

        // The service stops once the last submission started is done, sent or not.
        @Override
        protected void onResults(Boolean sent) {
            stopSelf(mStartId);
        }

        @Override
        protected void onError(Throwable error, SongLyrics... params) {
            stopSelf(mStartId);
        }
    }    
}
