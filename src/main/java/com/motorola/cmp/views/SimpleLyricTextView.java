/*
 * Shows a song's whole lyrics in one TextView and bolds the line that playback has reached.
 * Attaching to a window binds the PelvaZoMPD service. Polling then runs once a second through
 * mHandler; it starts when the service connects in status mode 1 or when lyrics load with status 0
 * or 7. Each poll moves mPositionInLyrics past every line whose time mark has passed, and the
 * redraw that follows moves the single bold span onto the current line. Detaching stops polling
 * and unbinds.
 */
package com.motorola.cmp.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.SongLyrics;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.model.LyricLine;

import java.util.List;

/**
 * a view to display lyrics content in a FrameLayout with a TextView in top
 */
public class SimpleLyricTextView extends AbsLyricView{
	
	private TextView mText;
	private ProgressBar mProgress;
    
	private long mTimeMarks[]=null;
	/**
	 * Character offset just after each line's newline in the shown text, so line i spans from
	 * entry i-1 (or 0) up to entry i.
	 */
	private int mTimeMarksPos[]=null;
	private IPelvaZoMPD mInterface=null;
	/**
	 * Count of lines whose time mark playback has passed; the bold line is index
	 * mPositionInLyrics-1, and 0 means none yet.
	 */
	private int mPositionInLyrics = 0;
	/**
	 * One span object is reused for every highlight, so removing it clears the previous bold line
	 * before it is set on the new one.
	 */
	private StyleSpan mMarkerStyle = new StyleSpan (Typeface.BOLD );
	private Spannable mSpannStr = null;
	private boolean mConnectionStatus = false;
	
	private Handler mHandler = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (update ())
				mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
    	public void onServiceConnected (ComponentName className, IBinder service){
    		mInterface = IPelvaZoMPD.Stub.asInterface(service);
    		try {
				// Polling starts here only when the service status mode equals 1; a remote failure
				// leaves it unstarted.
				if (mInterface.getMPDStatus().mode != 1)
					return;
			} catch (RemoteException e) {
				return;
			}
    		mHandler.sendEmptyMessage(0);
    	}

    	public void onServiceDisconnected(ComponentName className) {
    		mInterface = null;
    		mHandler.removeCallbacksAndMessages(null);
    	}
    };

	public SimpleLyricTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mText = new TextView(context, attrs);
		addView (mText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public SimpleLyricTextView(Context context) {
		this(context, null);
	}

	@Override
	protected boolean restoreState(AbsLyricViewState state) {
		
		return true;
	}

	@Override
	protected void clearLyrics() {
		mText.setText( "" );
	}

	@Override
	protected void moveLyrics(int fromPos, int toPos) {
		// Do nothing for this version
		
	}

	@Override
	protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
		// Only statuses 0 and 7 lay out lines and start highlighting; 1 shows the spinner, and
		// every other status hides it and shows a message in place of the lyrics.
		switch ( status ){
            case 1 :
                showProgress ( true );
                break;
            case 8 :
                showProgress ( false );
                showError (R.string.lyrics_blocked_publisher );
                break;
            case 0 :
            case 7 :
				initList ();
				showProgress (false);
				break;
            default :
                showError ( R.string.no_lyrics_found );
                showProgress ( false);
				break;
        }	
	}
	
	public void setProgressBar (ProgressBar p ){
		mProgress = p;
	}
	
	private void showProgress ( boolean vis ){
		if(mProgress != null)
			mProgress.setVisibility( vis ? View.VISIBLE : View.INVISIBLE );
	}
	
	private void initList(){
        List<LyricLine> lLyric = getLyrics().getAllLyrics();

		int numOfLines = lLyric.size ();
		mTimeMarks = new long[numOfLines+1];
		mTimeMarksPos = new int[numOfLines+1];
		mPositionInLyrics = 0;
		LyricLine ll;
        String text;

		mText.setGravity ( Gravity.LEFT|Gravity.TOP );
		StringBuilder all_lyrics = new StringBuilder ();
		for (int i=0; i<numOfLines; i++){
			ll =lLyric.get(i);
            text = ll.toString();
			all_lyrics.append ( text +"\n");
			mTimeMarksPos[i] = all_lyrics.length();
			mTimeMarks[i] = ll.getPosition();
		}
		mText.setText ( all_lyrics.toString(), TextView.BufferType.SPANNABLE  );
		// Spans must go on the buffer the TextView holds, so the text is read back from the view
		// rather than taken from the StringBuilder.
		mSpannStr = (Spannable)mText.getText();
		// Restarts polling, which stopped if the service connected while no time marks existed
		// yet.
		mHandler.sendEmptyMessage (0);
	}
	
	private long getPosition(){
		// Falls back to 0 when no service is bound or the remote call throws, so no line with a
		// later time mark is passed.
		long position = 0;
		try{
			position = (mInterface != null) ? mInterface.getCurrentPosition(): 0;
		}catch(Exception e){};
		return position;
	}
	
	@Override
	public void invalidate() {
		if (mTimeMarksPos  !=null && mTimeMarksPos.length > 1 && mSpannStr != null){
			if (mPositionInLyrics>0 && mPositionInLyrics <mTimeMarksPos.length ){
				mSpannStr.removeSpan ( mMarkerStyle );
				// The bold range runs from the end of the previous line to the end of the current
				// one. Example: offsets 3 and 7 with mPositionInLyrics 2 bold characters 3 to 7,
				// the second line and its newline.
				int i = mPositionInLyrics==1 ? 0 : mTimeMarksPos[mPositionInLyrics-2];
				int n = mTimeMarksPos[mPositionInLyrics-1];
				if (i>= 0 && n>i)
					mSpannStr.setSpan ( mMarkerStyle, i, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}	
		}
		super.invalidate();
	}
	
	private boolean update(){
		if (mTimeMarks == null)
			return false;
		
		long position = getPosition();
		
		if (mPositionInLyrics<mTimeMarks.length-1){
			if (mTimeMarks[mPositionInLyrics] - position <= 0){
				mPositionInLyrics++;
				// Skips every line already passed, so a jump forward highlights the right line at
				// once. Example: marks 1000, 3000, 5000 and position 3500 move the count from 0 to
				// 2, bolding the second line.
				while( mPositionInLyrics<mTimeMarks.length-1 && mTimeMarks[mPositionInLyrics] - getPosition() <= 0)
					mPositionInLyrics++;
			}
			postInvalidate ();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Pending polls are removed first so none runs against a released service.
		mHandler.removeCallbacksAndMessages(null);
		if (mConnectionStatus){
			getContext().unbindService(mConnection);
			mConnectionStatus = false;
			mInterface = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mConnectionStatus = getContext().bindService(new Intent(getContext(), PelvaZoMPD.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void showError(int err){
		mText.setGravity ( Gravity.CENTER );
		mText.setText (err);
	}
}
