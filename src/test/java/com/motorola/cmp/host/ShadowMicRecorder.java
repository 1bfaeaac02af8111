package com.motorola.cmp.host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's audio recorder for the host: Robolectric's MediaRecorder keeps only its settings, so
 * a recording leaves no file. This one listens to the microphone (what ShadowAudioRecord's source
 * delivers: Host gives it sound) while the recording runs, and on stop() writes an AMR-NB file
 * ("#!AMR\n", one frame per 20 ms) to the output path. The host has no AMR encoder: a quiet frame
 * is a no-data frame, as the phone's encoder writes in silence, and a sounding frame a 12.2 kbit/s
 * frame whose 31 bytes hold the frame's samples coarsely rather than real codec bits.
 */
@Implements(MediaRecorder.class)
public class ShadowMicRecorder extends ShadowMediaRecorder {

    private AudioRecord mMic;
    private long mStarted;

    @Implementation
    @Override
    protected void start() {
        super.start();
        mMic = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200);
        mMic.startRecording();
        mStarted = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = (System.currentTimeMillis() - mStarted) / 20;
        short[] pcm = new short[160];
        try (OutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            for (long f = 0; f < frames; f++) {
                mMic.read(pcm, 0, pcm.length);
                long energy = 0;
                for (short s : pcm) energy += s * s;
                if (energy / pcm.length < 100 * 100) {
                    out.write(0x7c); // no data
                    continue;
                }
                out.write(0x3c); // 12.2 kbit/s
                for (int i = 0; i < 31; i++) out.write(pcm[i * 5] >> 8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            mMic.release();
        }
    }
}
