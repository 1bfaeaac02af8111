/* Stands in for the phone's FM radio service (bound with the action FMRADIO_SERVICE), which only
 * the phone has: a tuner without audio. It keeps band, frequency, mute, volume and RDS state, and
 * answers each command through the registered callbacks with the codes of FMRadioManagerOPT, on its
 * own thread as the chip would. The stations on the air, with their RDS data, are listed in
 * stubs/host/fm/stations.txt; with RDS on, the tuned station's data arrives a second after tuning
 * (timed by the wall clock, like the air). A band change moves the tuner to the nearest channel of
 * the new band and reports that frequency as a tune. */
package com.motorola.android.fmradio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.motorola.android.fmradio.FMRadioManagerOPT.*;

/**
 * Each binder call runs holding the lock of mBinder, so state changes and their replies follow
 * call order. reply posts the callback loop to the HandlerThread, so callbacks run after the call
 * returns, in posting order, and a callback that throws is only logged. sendRds keeps the
 * frequency and, on the timer thread, rechecks RDS, frequency and station list under that lock, so
 * a retune within the second drops the old data. onCreate must run first: it starts both threads
 * and loads the tab-separated lines (kHz, hex PI, PTY, PS, RT; "#" lines skipped), failing if the
 * file is unreadable. channel rounds to the band grid, e.g. 88000 on the US band gives 87900 +
 * (100 + 100) / 200 * 200 = 88100.
 */
public class FMRadioService extends Service {
    public static final String ACTION = "com.motorola.android.fmradio.FMRADIO_SERVICE";
    private static final String TAG = "FMRadioService";
    private static final String STATIONS = "stubs/host/fm/stations.txt";

    /* frequency (kHz) -> {PI, PTY, PS, RT} */
    private final Map<Integer, String[]> mStations = new HashMap<Integer, String[]>();

    private final List<IFMRadioServiceCallback> mCallbacks = new CopyOnWriteArrayList<IFMRadioServiceCallback>();
    private HandlerThread mThread;
    private Handler mHandler;
    private ScheduledExecutorService mRdsTimer;
    private int mBand = BAND_US;
    private int mFreq = BAND_MIN_FREQ[BAND_US];
    private int mVolume = 5;
    private boolean mMute;
    private boolean mRds;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mRdsTimer = Executors.newSingleThreadScheduledExecutor();
        try (BufferedReader in = new BufferedReader(new FileReader(STATIONS))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#")) {
                    String[] f = line.split("\t");
                    mStations.put(Integer.valueOf(f[0]), new String[] {String.valueOf(Integer.parseInt(f[1], 16)), f[2], f[3], f[4]});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + STATIONS, e);
        }
    }

    @Override
    public void onDestroy() {
        mThread.quit();
        mRdsTimer.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private boolean isStation(int freq) {
        return mStations.containsKey(freq);
    }

    private void reply(final int cmd, final int status, final String value) {
        mHandler.post(() -> {
            for (IFMRadioServiceCallback cb : mCallbacks) {
                try {
                    cb.onCommandComplete(cmd, status, value);
                } catch (Exception e) {
                    Log.w(TAG, "callback failed on command " + cmd, e);
                }
            }
        });
    }

    private void reply(int cmd, String value) {
        reply(cmd, 1, value);
    }

    /* Sends the RDS data of the tuned station a second from now, if still tuned there. */
    private void sendRds() {
        final int freq = mFreq;
        mRdsTimer.schedule(() -> {
            synchronized (mBinder) {
                if (!mRds || freq != mFreq || !isStation(freq)) {
                    return;
                }
            }
            String[] rds = mStations.get(freq);
            reply(RDS_PI, 1, rds[0]);
            reply(RDS_PTY, 1, rds[1]);
            reply(RDS_PS, 1, rds[2]);
            reply(RDS_RT, 1, rds[3]);
        }, 1, TimeUnit.SECONDS);
    }

    /* Nearest channel of the current band, or -1 outside the band. */
    private int channel(int freq) {
        int min = BAND_MIN_FREQ[mBand];
        int step = BAND_STEP[mBand];
        if (freq < min || freq > BAND_MAX_FREQ[mBand]) {
            return -1;
        }
        return min + (freq - min + step / 2) / step * step;
    }

    private final IFMRadioService.Stub mBinder = new IFMRadioService.Stub() {
        public synchronized void registerCallback(IFMRadioServiceCallback cb) {
            mCallbacks.add(cb);
            // power-up finished, then the tuner reports the frequency it starts on
            reply(CMD_POWER_ON, 1, "");
            reply(CMD_TUNE, 1, String.valueOf(mFreq));
            sendRds();
        }

        public synchronized void unregisterCallback(IFMRadioServiceCallback cb) {
            for (IFMRadioServiceCallback c : mCallbacks) {
                if (c.asBinder() == cb.asBinder()) {
                    mCallbacks.remove(c);
                }
            }
        }

        public synchronized boolean tune(int freq) {
            int ch = channel(freq);
            if (ch < 0) {
                reply(CMD_TUNE, 0, "");
                return false;
            }
            mFreq = ch;
            reply(CMD_TUNE, String.valueOf(mFreq));
            sendRds();
            return true;
        }

        public synchronized boolean seek(int direction) {
            int min = BAND_MIN_FREQ[mBand];
            int max = BAND_MAX_FREQ[mBand];
            int step = direction == 0 ? BAND_STEP[mBand] : -BAND_STEP[mBand];
            int freq = mFreq;
            do {
                freq += step;
                if (freq > max) {
                    freq = min;
                } else if (freq < min) {
                    freq = max;
                }
            } while (!isStation(freq) && freq != mFreq);
            if (!isStation(freq)) {
                reply(CMD_SEEK, 0, "");
                return false;
            }
            mFreq = freq;
            reply(CMD_SEEK, 1, String.valueOf(mFreq));
            sendRds();
            return true;
        }

        public synchronized boolean setBand(int band) {
            if (band < 0 || band >= BAND_STEP.length) {
                reply(CMD_SET_BAND, 0, "");
                return false;
            }
            mBand = band;
            // stay on the nearest channel of the new band
            int freq = Math.max(BAND_MIN_FREQ[band], Math.min(BAND_MAX_FREQ[band], mFreq));
            freq = channel(freq);
            if (freq != mFreq) {
                mFreq = freq;
                reply(CMD_TUNE, String.valueOf(mFreq));
                sendRds();
            }
            reply(CMD_SET_BAND, String.valueOf(band));
            return true;
        }

        public synchronized int getBand() {
            return mBand;
        }

        public synchronized int getMinFrequence() {
            return BAND_MIN_FREQ[mBand];
        }

        public synchronized int getMaxFrequence() {
            return BAND_MAX_FREQ[mBand];
        }

        public synchronized int getStepUnit() {
            return BAND_STEP[mBand];
        }

        public synchronized boolean getCurrentFreq() {
            reply(CMD_GET_FREQ, String.valueOf(mFreq));
            return true;
        }

        public synchronized boolean setMute(int mute) {
            mMute = mute == 1;
            reply(CMD_SET_MUTE, String.valueOf(mute));
            return true;
        }

        public synchronized boolean isMute() {
            reply(CMD_IS_MUTE, mMute ? "1" : "0");
            return true;
        }

        public synchronized boolean setVolume(int volume) {
            mVolume = Math.max(0, Math.min(15, volume));
            reply(CMD_SET_VOLUME, String.valueOf(mVolume));
            return true;
        }

        public synchronized boolean getVolume() {
            reply(CMD_GET_VOLUME, String.valueOf(mVolume));
            return true;
        }

        /* 1 stereo (a station), 0 mono (noise) */
        public synchronized boolean getAudioMode() {
            reply(CMD_GET_AUDIO_MODE, isStation(mFreq) ? "1" : "0");
            return true;
        }

        public synchronized boolean setRdsEnable(boolean on, int mode) {
            mRds = on;
            reply(on ? CMD_RDS_ON : CMD_RDS_OFF, "");
            sendRds();
            return true;
        }

        public synchronized boolean isRdsEnable() {
            return mRds;
        }

        private boolean hasRds() {
            return mRds && isStation(mFreq);
        }

        public synchronized int getRdsPI() {
            return hasRds() ? Integer.parseInt(mStations.get(mFreq)[0]) : 0;
        }

        public synchronized String getRdsPS() {
            return hasRds() ? mStations.get(mFreq)[2] : "";
        }

        public synchronized int getRdsPTY() {
            return hasRds() ? Integer.parseInt(mStations.get(mFreq)[1]) : 0;
        }

        public synchronized String getRdsRT() {
            return hasRds() ? mStations.get(mFreq)[3] : "";
        }

        public synchronized String getRdsRTPLUS() {
            return "";
        }
    };
}
