/*
 * Lets the user time each lyric line by tapping while the song plays. When lyrics load with status
 * 0 or 7, an optional three-second countdown runs. The MediaController then starts playback, and
 * the first line is stamped and shown in the TextSwitcher, with the following line centred in
 * mNext and an earlier one in mPrev. Each tap while playing stamps the next line and advances.
 * Stamping the last line starts LyricSyncUpdator with getLyrics() 1.5 seconds later. A controller
 * must be set before the countdown ends; stop() cancels pending steps and drops it.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.SongLyrics;
import com.motorola.cmp.service.LyricSyncUpdator;
import com.pelvazo.common.model.LyricLine;

import java.util.List;

/**
 * a view used to let user sync lyrics with the song.
 */
public class SyncLyricView extends AbsLyricView implements ViewSwitcher.ViewFactory,
        View.OnClickListener {
	private final TextListScroller mNext;
    private final TextListScroller mPrev;
    private final TextSwitcher mCur;

    private int mCurLine = 0;
    private List<LyricLine> mLyrics;
    private MediaController mController;
    private boolean mInited = false;
    private boolean mShowPrev = true;
    private boolean mCountDown = true;
    
    public SyncLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater factory = LayoutInflater.from(context);
        // Inflating with attachToRoot true makes the layout's views children of this view, where
        // findViewById then finds them.
        factory.inflate(R.layout.sync_lyric_view, this, true);

        mNext = (TextListScroller) findViewById(R.id.text2);
        mPrev = (TextListScroller) findViewById(R.id.text1);
        mCur = (TextSwitcher) findViewById(R.id.switcher);
        mCur.setFactory(this);

        mNext.setOnClickListener(this);
        mCur.setOnClickListener(this);
        mPrev.setOnClickListener(this);

        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out);
        in.setInterpolator(new LinearInterpolator());
        out.setInterpolator(new LinearInterpolator());

        mCur.setOutAnimation(out);
        mCur.setInAnimation(in);
    }

    public SyncLyricView(Context context) {
        this(context, null);
    }

    public void stop(){
    	// Countdown messages carry the seconds left as their what value, so these removals cancel
    	// any step still pending.
    	mCountDownHandler.removeMessages(0);
    	mCountDownHandler.removeMessages(1);
    	mCountDownHandler.removeMessages(2);
    	mCountDownHandler.removeMessages(3);
    	mStartSongHandler.removeMessages(0);
    	// Clearing mInited lets the next status change run initLyrics again; the null controller
    	// makes a pending submit do nothing.
    	mInited = false;
    	setMediaController(null);
    }
	
    @Override
    protected boolean restoreState(AbsLyricViewState state) {
    	
    	return false;
    }

	@Override
	protected void clearLyrics() {
		
	}

	@Override
	protected void moveLyrics(int fromPos, int toPos) {
		
	}

	@Override
	protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
		switch ( status ){
			case 0 :
            case 7 :
				initLyrics();
        }
	}
	
	private void initLyrics (){
		// Runs once per load, so repeated status changes do not restart the countdown.
		if (!mInited){
			mInited = true;
			mLyrics = getLyrics().getAllLyrics();
			mNext.setItems(mLyrics);
			
			if (mShowPrev){
				mPrev.setItems(mLyrics);
			}
			
			if (mCountDown)
				mCountDownHandler.sendEmptyMessage(3);
			else
				mStartSongHandler.sendEmptyMessage(0);
			
			// Puts the first line in the next list before playback starts.
			mNext.setTopItem(0, false);
		}
	}

    private void moveTo(int line) {
        final int l1 = line + 1;
        final int l2 = line - 2;

        if (line >= 0 && line + 1 <= mLyrics.size()){

        	//show the current lyric line
            mCur.setText(mLyrics.get(line).getLyricString());

            if (l1 < mLyrics.size()){
                mNext.setTopItem(l1);
            }

            if (mShowPrev){
                if (l2 >= 0){
                    mPrev.setTopItem(l2);
                }else if (l2 == -1){
                    mPrev.scrollToLine(3);
                }
            }

            mCurLine = line;
        }
    }

    public View makeView() {
        final TextView tv = new TextView(getContext());
        tv.setMaxLines(3);
        tv.setTextAppearance(getContext(), R.style.textMinorBold);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(new TextSwitcher.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return tv;
    }

    public void onClick(View v) {
    	//can't click if the player is not playing
    	if (mController == null || 
    			!mController.isPlaying()){
    		return;
    	}
    	
    	if (mLyrics == null){
    		Log.e("PelvaZo", "error mLyrics is null");
    		return;
    	}
    	
    	// check if the next line is the last one
        if (mCurLine + 2 == mLyrics.size()) {
        	// Timing is finished
            //submit lyrics after a delay
        	postDelayed(new Runnable() {
        		public void run() {
        			submitLyrics();
        		}
        	}, 1500);
        	
            mLyrics.get(mCurLine + 1).setPosition(mController.getPosition());
            moveTo(mCurLine + 1);
        } else if (mCurLine + 2 <= mLyrics.size()) {
            // move to next line
            mLyrics.get(mCurLine + 1).setPosition(mController.getPosition());
            moveTo(mCurLine + 1);
        }
    }
   
    private final Handler mCountDownHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String text;
			// The what value carries the seconds left. Starting from 3, the text shows 3, 2 and 1
			// a second apart, and playback starts one second after 1 is shown.
			int secs = msg.what;
			if (secs>0){
				text = getResources().getQuantityString(R.plurals.song_will_start_N_seconds, secs, secs);
				mCur.setCurrentText(text);
			}
			
			secs--;
			if (secs > 0)
				mCountDownHandler.sendEmptyMessageDelayed (secs, 1000);
			else
				mStartSongHandler.sendEmptyMessageDelayed (0, 1000);
		}   	
    };
    
    private final Handler mStartSongHandler = new Handler (){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Without a controller, nothing starts and no line is shown.
			if (mController != null){
				mController.startPlaying();
				// The first line shows from here on; no tap stamps it, so it gets this time.
				mLyrics.get(0).setPosition(mController.getPosition());
				moveTo (0);
			}
		}
    };
    
    private void submitLyrics(){
        //save what we got strait to service.
    	if (mController != null){
    		//log flurry record
    		if (hasTiming()){
    			FlurryAgent.onEvent("song resync");
    		}else{
    			FlurryAgent.onEvent("song sync");
    		}
    		
	        Intent i = new Intent(getContext(), LyricSyncUpdator.class);
	        i.putExtra(LyricSyncUpdator.KEY_SONG_LYRICS, getLyrics());
	        getContext().startService(i);
	        mController.onSyncFinished();
    	}
    }
    
    /**
     * Host callbacks: getPosition stamps each tapped line, isPlaying gates taps, startPlaying ends
     * the countdown, and onSyncFinished follows submission.
     */
    public static interface MediaController {
        long getPosition();

        boolean isPlaying();
        
        void startPlaying();

        void onSyncFinished();
    }
    
    public void setMediaController(MediaController controller) {
        mController = controller;
    }

    public MediaController getMediaController() {
        return mController;
    }
    
    public void setShowPrev(boolean showPrev) {
        // Read by initLyrics and moveTo, so it must be set before lyrics load for the previous
        // list to be filled.
        mShowPrev = showPrev;
        if (!mShowPrev){
            mPrev.setVisibility(GONE);
        }
    }
    
    public boolean isShowPrev() {
        return mShowPrev;
    }
    
    public void setCountDown(boolean is) {
        // Read only by initLyrics, so it affects only the next load.
        mCountDown = is;
    }
    
    public boolean getIsCountDown() {
        return mCountDown;
    }
}
