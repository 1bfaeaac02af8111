/*
 * Runs one video search on a background thread and reports an outcome code. The code is either
 * posted to a listener through a Handler or left for a caller to poll. Setters configure the query
 * before startSearch. run picks, in this priority, a top-50-artist lookup, a playlist, a plain
 * artist/title search or the top-50 service. Results stay readable through getVideos after the
 * thread ends.
 */
package com.motorola.cmp.video;

import android.content.Context;
import android.os.Handler;

import com.motorola.cmp.common.StringUtilsExtended;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.twapi.YouTubeSearch;

import java.io.IOException;

public class YouTubeSearchThread extends Thread {
    
    public static int RESULT_FINISHED = 1;
    public static int RESULT_COMMUNICATION_ERROR = 2;
    public static int RESULT_NO_RESULTS = 3;
    
    private Context mCtx;
    private String mArtist;
    private String mTitle;
    private String mCountry;
    private int mMaxResults = 10;
    private int mDayValue = 1;
    private String mPlayListId;
    private String mTop50Artist;
    private YouTubeVideo[] mVideos;
    private int mResult;
    private boolean isTop50Search = false;

    private OnSearchResultListener mListener;
    /**
     * Created along with this object, so callbacks are posted to the thread that constructed the
     * search, and that thread needs a Looper.
     */
    private Handler mHandler = new Handler();
    
    private volatile boolean mIsRunning = false;
    private volatile boolean mIsResultWaiting = false;
    
    public YouTubeSearchThread(Context ctx) {
        mCtx = ctx;
    }
    
    public void setArtist(String artist) {
        mArtist = artist;
    }
    
    public void setTitle(String title) {
        mTitle = title;
    }
    
    public void setMaxResults(int max) {
        mMaxResults = max;
    }
    
    public void setDayValue(int day) {
        mDayValue = day;
    }
    
    public void setPlayListId(String pSearchPlaylistId) {
        this.mPlayListId = pSearchPlaylistId;
    }

    public void setTop50Artist(String pSearchTop50Artist) {
        this.mTop50Artist = pSearchTop50Artist;
    }
    
    public void setOnSearchResultListener(OnSearchResultListener l) {
        mListener = l;
    }
    
    /**
     * Reading the result clears the waiting flag, so isResultWaiting then reports false.
     */
    public int getResult() {
        mIsResultWaiting = false;
        return mResult;
    }
    
    public boolean isResultWaiting() {
        return mIsResultWaiting;
    }
    
    public void startSearch() {
        // Set before start so isRunning reports true at once, even before run has begun.
        mIsRunning = true;
        start();
    }
    
    public void startTop50Search() {
        // Only sets the flag and does not start the thread. The flag matters only when neither a
        // top-50 artist nor a playlist id has characters.
        isTop50Search = true;
    }
    
    public YouTubeVideo[] getVideos() {
        return mVideos;
    }
    
    public boolean isRunning() {
        return mIsRunning;
    }
    
    public void run() {
        mIsRunning = true;
        YouTubeSearch search = new YouTubeSearch();
        try {
            if (StringUtilsExtended.hasChars(mTop50Artist)) {
                mVideos = search.getTop50ArtistVideos(mTop50Artist);
            } else if (StringUtilsExtended.hasChars(mPlayListId)) {
                mVideos = search.getPlayListVideos(mPlayListId);
            } else if (!isTop50Search) {
                mVideos = search.getVideos(mArtist, mTitle, mMaxResults);
            } else {
                //Cache the regular XML file
                YouTubeSearch.cacheTop50XML(mCtx, mDayValue, mCountry);
                //use the Top 50 service
                mVideos = search.getTop50Videos(mCtx, mDayValue, mCountry);
            }
            // A null or empty array counts as no results; for example, zero videos gives
            // RESULT_NO_RESULTS rather than RESULT_FINISHED.
            setResult((mVideos != null && mVideos.length > 0) ?
                    RESULT_FINISHED : RESULT_NO_RESULTS);
            
        } catch (CommunicationException e) {
            setResult(RESULT_COMMUNICATION_ERROR);
        } catch (IOException e) {
            setResult(RESULT_COMMUNICATION_ERROR);
        } finally {
            mIsRunning = false;
        }
    }
    
    private void setResult(int res) {
        mResult = res;
        // With a listener, the code is delivered on the Handler's thread and nothing is left
        // waiting. Without one, the code is marked waiting for a caller to collect with getResult.
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.onResult(mResult);
                }
            });
            mIsResultWaiting = false;
        } else {
            mIsResultWaiting = true;
        }
    }
    
    public interface OnSearchResultListener {
        public void onResult(int result);
    }
}
