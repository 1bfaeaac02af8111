/*
 * Wraps one Android MediaRecorder that records microphone audio to an AMR narrowband file, and is
 * used only once. Callers must call setFileName, which also prepares the recorder, then start,
 * then stop. Stop releases the recorder and marks the object spent, after which start and stop
 * throw and isRecording reports false.
 */
package com.pelvazo.partner.midomi;

import android.media.MediaRecorder;

import com.pelvazo.common.partner.songid.AudioRecorder;

import java.io.IOException;

public class MidomiAudioRecorder implements AudioRecorder
{
	private boolean mIsRecording = false;
	public boolean IsSpent = false;
	private String mFileName = null;
	private MediaRecorder mRec = null;
	
	public MidomiAudioRecorder()
	{
		mRec = new MediaRecorder();
		// MediaRecorder needs the source, then the output format, then the encoder, so these calls
		// must stay in this order.
		mRec.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRec.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);		
	}
	
	public long getRecommendedLength()
	{
		return 12000;
	}

	public boolean isRecording()
	{
		return (mRec == null)?false:mIsRecording;
	}

	public void setFileName(String output_file) throws IOException
	{
		mRec.setOutputFile(output_file);
		// prepare must follow setOutputFile and come before start. The name is stored only after
		// prepare succeeds, so a failed prepare leaves start refusing to run.
		mRec.prepare();
		mFileName = output_file;
	}

	public void start() throws IllegalStateException
	{
		if (mFileName == null)
		{
			throw new IllegalStateException("Must set the filename to save the recording to first");
		}
		
		if (mRec == null)
		{
			throw new IllegalStateException("Recorder already released.");			
		}
		
		mRec.start();
		mIsRecording = true;
	}

	public void stop() throws IllegalStateException
	{
		if (mFileName == null)
		{
			throw new IllegalStateException("Must set the filename to save the recording to first");
		}
		
		if (mRec == null)
		{
			throw new IllegalStateException("Recorder already released.");			
		}
		
		// Cleared before stopping so the flag is false even if stop throws. The finally block
		// releases the recorder either way, so the object can never be restarted.
		this.mIsRecording = false;
		try
		{
			mRec.stop();
		}
		finally
		{
			mRec.release();
			mRec = null;
			IsSpent = true;
		}
	}
}
