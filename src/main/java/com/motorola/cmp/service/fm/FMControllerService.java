/*
 * Wraps a bound native FM radio service behind an AIDL binder that the FM player, the home-screen
 * widget, the notification and broadcast intents all drive. Each binder call sends one command
 * through NativeCommandRunner and then blocks in blockForCommand until the native callback queues
 * a reply with the same command code, or until that code's timeout passes. The callback also
 * caches the frequency and RDS text, records some events for the UI, and refreshes the widget and
 * foreground notification through invalidateNotifications. Power-on binds the native service on a
 * background thread, so mNativeRunner is only set once the connection arrives. Power-off persists
 * state, unbinds and clears that field, and most methods check it to decide whether the radio is
 * on.
 */
package com.motorola.cmp.service.fm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.motorola.android.amwrapper.amwrapper;
import com.motorola.android.fmradio.FMRadioManagerOPT;
import com.motorola.android.fmradio.IFMRadioService;
import com.motorola.android.fmradio.IFMRadioServiceCallback;
import com.motorola.cmp.R;
import com.motorola.cmp.common.model.FMStation;
import com.motorola.cmp.fm.FMPresets;
import com.motorola.cmp.fm.FMRegion;
import com.motorola.cmp.fm.FMSettings;
import com.motorola.cmp.fm.FMUtils;
import com.motorola.cmp.player.FMPlayerActivity;
import com.pelvazo.common.receiver.ActiveCallReceiver;
import com.motorola.cmp.receiver.LyricWidgetProvider;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.audio.AudioFocusManager;
import com.pelvazo.common.audio.PlaybackController;
import com.pelvazo.common.media.MPDStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/* FMControllerService, this service provides a facade through which the FM player
 * talks to the native FM radio service. Errors are reported to the client
 * through the registered error listener. It is up to the client to respond
 * appropriately.
 */
public class FMControllerService extends Service implements PlaybackController {
    /* Intent which, when fired, causes fm radio to stop execution */
    public static final String ACTION_STOP_FM_RADIO = "com.motorola.cmp.fm.ACTION_STOP";

    /* Set of actions which can be handled by the fm controller service*/
    public static final String ACTION_SWITCH_MPD = "pelvazo.intent.action.SWITCH_MPD";
    /**
     * These actions arrive through onStart, which acts on them only while the radio is on; there
     * each one is mapped to a seek, a mute toggle, a preset step, a shutdown or a widget refresh.
     */
    public static final String ACTION_TUNE_PREV_PRESET ="pelvazo.intent.action.TUNE_PRE_PRESET";
    public static final String ACTION_TUNE_NEXT_PRESET = "pelvazo.intent.action.TUNE_NEXT_PRESET";
    public static final String ACTION_FM_SEEK_UP = "pelvazo.intent.action.FM_SEEK_UP";
    public static final String ACTION_FM_SEEK_DOWN = "pelvazo.intent.action.FM_SEEK_DOWN";
    public static final String ACTION_FM_MUTE = "pelvazo.intent.action.FM_MUTE";
    public static final String ACTION_INVALIDATE_WIDGET = "pelvazo.intent.action.INVALIDATE_WIDGET";

    /* Command code reported when no specific native command applies */
    public static final int NO_ACTIVE_COMMAND = -2;

    /* The pause after each completed FM radio command */
    private static final int COMMAND_PADDING_MILIS = 80;
    private static final String TAG = "FMControllerService";


    /* Keys for the state storage of the FM Controller */
    public static final String KEY_CURRENT_FREQ = "current_freq";
    public static final String KEY_CURRENT_SLOT = "current_slot";

    /**
     * Static, so one focus manager is shared by all instances of the service. It is created in
     * onCreate only on API level 8 or later and stays null otherwise, in which case
     * requestAudioFocus does nothing.
     */
    private static AudioFocusManager sAudioFocusManager;

    private int mCurrentFmBand;

    /* Runs commands on the native FM service; null while powered off */
    private NativeCommandRunner mNativeRunner;

    /* Error listener for passing of error messages */
    private IOnErrorListener mErrorListener;

    /* Rds Listener, for forwarding of RDS events */
    private IOnRdsChangeListener mRdsListener;
    
    /* ActiveCallReceiver, to determine if a call is active */
    private ActiveCallReceiver mActiveCallReceiver;
    
    /* Current status variables */
    private int mCurrentFreq = -1;
    /**
     * One-based preset slot last chosen through tuneToSlot, or -1 when none has been chosen. It is
     * persisted beside the frequency and shown in the widget, and tuneToPreset treats -1 as a
     * reason to start again from slot 1.
     */
    private int mCurrentPresetSlot = -1;

    // RDS DATA - most recent available copies
    private String mCurrentRdsPS;
    /**
     * Only PS reaches the widget and the notification. PI, PTY, RT and RT+ are only cached here,
     * and the binder getters query the native service afresh each time.
     */
    private String mCurrentRdsPI;
    private String mCurrentRdsPTY;
    private String mCurrentRdsRT;
    private String mCurrentRdsRTPLUS;

    /* Enable and mute events collected until the UI fetches them */
    private final ArrayList<Integer> mEventBucket = new ArrayList<Integer>();

    /**
     * Last mute state set or read through the binder. invalidateNotifications uses it to drop the
     * foreground notification while muted, and ACTION_FM_MUTE toggles from it.
     */
    private boolean mMuted = false;
    /**
     * Mode value set by setUiMode and passed unchanged to the widget status.
     */
    private int fmUiMode;
    
    /* Set to true if seeking */
    private boolean mSeeking = false;

    /* Interface which will be exported to the FM Player */
    private final IFMControllerService mBinder = new IFMControllerService.Stub(){

        // Only one listener is kept, so a later call replaces it. With null, handleError only
        // logs.
        @Override
        public void setOnErrorListener(IOnErrorListener listener)
                throws RemoteException {
            mErrorListener = listener;
        }

        // Synchronized binder methods lock the stub itself. shutdownInternalFmRadioService and
        // mAndroidPlayerReceiver take the same monitor, so these commands and shutdown run one at
        // a time on the response queue.
        @Override
        public synchronized void setPoweredOn(boolean on) throws RemoteException {
            Log.d(TAG, "setPoweredOn called: " + on);
            if(on){
                // Focus is requested on every power-on call, even when the radio is already on and
                // the method returns at once.
                requestAudioFocus();
                if(mNativeRunner != null){
                    return;
                }
                // The wait below can only see a reply after onServiceConnected has registered the
                // callback, so the connection must arrive within that command's timeout.
                startupInternalFmRadioService();

                // blockForCommand returns a reply object in all cases. On a timeout it reports
                // TIMEOUT_ERROR and returns a failed reply with an empty result, and start-up then
                // carries on.
                InternalFMServiceResult reply = blockForCommand(9);
                if (reply == null) {
                    return;
                }
                reply = blockForCommand(0);

                // restoreFrequency gives -1 when nothing was saved, and the tune below is then
                // skipped. The tune is also skipped if the connection has not yet set the runner.
                int freq = restoreFrequency();
                mMuted = false;
                invalidateNotifications();
                // The band comes from the stored settings. While the runner is still null, setBand
                // reports FM_DISABLED_ERROR instead of sending it.
                setBand(FMSettings.getDefaultInstance(FMControllerService.this).getBand());
                if(freq != -1 && mNativeRunner != null){
                    Log.d(TAG, "restoring to freq: " + freq);
                    mNativeRunner.tune(freq);
                    blockForCommand(0);
                }
                // Muting and then unmuting leaves the radio unmuted with mMuted false. Each of the
                // two calls sends a mute command to the native service and refreshes the
                // notification.
                setMute(true);
                setMute(false);
            } else {
                if(mNativeRunner == null){
                    return;
               }
                Log.d(TAG, "powering off device");
                // Passing true tells PelvaZoMPD that FM has stopped.
                shutdownInternalFmRadioService(true);
                invalidateNotifications();
            }
            Log.d(TAG, "setPoweredOn finished " + on);
        }

        // Asks the native service instead of returning mCurrentFreq. The reply text is parsed as a
        // decimal integer, and the empty result of a timeout gives -1. Non-numeric text would make
        // Integer.parseInt throw NumberFormatException.
        @Override
        public synchronized int getCurrentFreq() throws RemoteException {
            if(mNativeRunner == null){
                handleError(12, 
                        ErrorCodes.FM_DISABLED_ERROR, null);
                return -1;
            } else {
                mNativeRunner.getCurrentFrequency();
                InternalFMServiceResult reply = blockForCommand(12);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
        }

        // Follows the same send, wait and parse pattern as getCurrentFreq, waiting on reply code
        // 24. It returns -1 when the radio is off or no usable reply arrived.
        @Override
        public synchronized int getBand() throws RemoteException {
            Log.d(TAG, "getBand() called");
            if(mNativeRunner == null){
                handleError(0, 
                        ErrorCodes.FM_DISABLED_ERROR, null);
                return -1;
            } else {
                mNativeRunner.getBand();
                InternalFMServiceResult reply = blockForCommand(24);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
        }

        // Minimum and maximum frequency use the same pattern, waiting on codes 25 and 26. Each
        // returns -1 when the radio is off or the result is empty.
        @Override
        public synchronized int getMaxFrequence() throws RemoteException {
            Log.d(TAG, "getMaxFrequence() called");
            if(mNativeRunner == null){
                handleError(0, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return -1;
            } else {
                mNativeRunner.getMaxFrequency();
                InternalFMServiceResult reply = blockForCommand(25);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }

        }

        @Override
        public synchronized int getMinFrequence() throws RemoteException {
            Log.d(TAG, "getMinFrequence() called");
            if(mNativeRunner == null){
                handleError(0, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return -1;
            } else {
                mNativeRunner.getMinFrequency();
                InternalFMServiceResult reply = blockForCommand(26);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
        }

        // Enabling and disabling wait on different reply codes, 20 and 21. The wait must match the
        // flag passed to the runner, or it would sit out the full timeout.
        @Override
        public synchronized void setRdsEnable(boolean arg0) throws RemoteException {
            Log.d(TAG, "setRdsEnable() called: " + arg0);
            if(mNativeRunner == null){
                handleError(20, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return;
            } else {
                if(arg0){
                    mNativeRunner.setRdsEnabled(true);
                    // we don't need anything from the response here
                    blockForCommand(20);
                } else {
                    mNativeRunner.setRdsEnabled(false);
                    blockForCommand(21);
                }
            }
        }

        @Override
        public synchronized int seek(int wordToSearch) throws RemoteException {
            // wordToSearch is passed straight to the runner as the direction; onStart sends 0 for
            // up and 1 for down.
            Log.d(TAG, "seeking : " + wordToSearch + " from " + mCurrentFreq);
            InternalFMServiceResult reply;
            if(mNativeRunner == null){
                handleError(1, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return -1;
            } else {
                // While this call waits, mSeeking makes onStart drop seek and mute intents, so
                // repeated widget taps cannot queue a second seek behind this one.
                mSeeking = true;
                mNativeRunner.seek(wordToSearch);
                reply = blockForCommand(1);
                mSeeking = false;

                if(StringUtils.hasChars(reply.result)){
                    // The callback stores the new frequency in mCurrentFreq before it queues the
                    // reply, so by now the field holds the station found and persistState saves
                    // it.
                    persistState();
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
        }

        // RDS getters report errors with NO_ACTIVE_COMMAND instead of a command code. They query
        // the native service each time instead of reading the cached fields.
        @Override
        public synchronized int getRdsPI() throws RemoteException {
            if(mNativeRunner == null){
                handleError(NO_ACTIVE_COMMAND, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return -1;
            } else {
                mNativeRunner.getRdsPi();
                InternalFMServiceResult reply = blockForCommand(27);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
        }

        // Returns the reply text unchanged; after a timeout that is the empty string.
        @Override
        public synchronized String getRdsPS() throws RemoteException {
            if(mNativeRunner == null){
                handleError(NO_ACTIVE_COMMAND, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return "";
            } else {
                mNativeRunner.getRdsPS();
                InternalFMServiceResult reply = blockForCommand(28);
                return reply.result;
            }
        }

        @Override
        public synchronized int getRdsPTY() throws RemoteException {
            if(mNativeRunner == null){
                handleError(NO_ACTIVE_COMMAND, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return -1;
            } else {
                mNativeRunner.getRdsPTY();
                InternalFMServiceResult reply = blockForCommand(29);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
        }

        // Radio text and RT+ come back as raw strings. An empty string means the radio is off or
        // no reply came in time.
        @Override
        public synchronized String getRdsRT() throws RemoteException {
            if(mNativeRunner == null){
                handleError(NO_ACTIVE_COMMAND, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return "";
            } else {
                mNativeRunner.getRdsRT();
                InternalFMServiceResult reply = blockForCommand(30);
                if(reply == null){
                    return "";
                } else {
                    return reply.result;
                }
            }
        }

        @Override
        public synchronized String getRdsRTPLUS() throws RemoteException {
            if(mNativeRunner == null){
                handleError(NO_ACTIVE_COMMAND, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return "";
            } else {
                mNativeRunner.getRdsRTPLUS();
                InternalFMServiceResult reply = blockForCommand(31);
                if(reply == null){
                    return "";
                } else {
                    return reply.result;
                }
            }
        }

        // Parsed the same way as the frequency queries; -1 means off or no usable reply.
        @Override
        public synchronized int getStepUnit() throws RemoteException {
            if(mNativeRunner == null){
                handleError(NO_ACTIVE_COMMAND, 
                        ErrorCodes.FM_DISABLED_ERROR, 
                        null);
                return -1;
            } else {
                mNativeRunner.getStepUnit();
                InternalFMServiceResult reply = blockForCommand(32);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
        }

        // The error path returns -1 without throwing, so PlaybackController.getVolume also sees -1
        // while the radio is off.
        @Override
        public synchronized int getVolume() throws RemoteException {
            if(mNativeRunner == null){
                handleError(14, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return -1;
            } else {
                mNativeRunner.getVolume();
                InternalFMServiceResult reply = blockForCommand(14);
                if(StringUtils.hasChars(reply.result)){
                    return Integer.parseInt(reply.result);
                } else {
                    return -1;
                }
            }
            
        }

        // Refreshes mMuted from the device. A result of "0" means unmuted, and any other number
        // counts as muted. An empty result after a timeout leaves muted at -1, which also counts
        // as muted. For example, a reply of "1" gives muted 1, so mMuted becomes true.
        @Override
        public synchronized boolean isMute() throws RemoteException {
            if(mNativeRunner == null){
                handleError(13, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return false;
            } else {
                mNativeRunner.isMute();
                InternalFMServiceResult reply = blockForCommand(13);
                if(reply == null){
                    throw new RemoteException();
                }
                int muted = -1;
                if(StringUtils.hasChars(reply.result)){
                    muted = Integer.parseInt(reply.result);
                }
                mMuted =  muted != 0;
                return mMuted;
            }
        }

        // Not synchronized: it only checks whether a runner exists, so it answers at once even
        // while another command is blocking.
        @Override
        public boolean isPoweredOn() throws RemoteException {
            return mNativeRunner != null;
        }
        
        // Only an exact "1" counts as enabled. "0", any other value and the empty result of a
        // timeout all give false.
        @Override
        public synchronized boolean isRdsEnable() throws RemoteException {
            if(mNativeRunner == null){
                handleError(33, 
                        ErrorCodes.FM_DISABLED_ERROR, 
                        null);
                return false;
            } else {
                mNativeRunner.isRdsEnabled();
                InternalFMServiceResult reply = blockForCommand(33);

                return "1".equals(reply.result);
            }
            
        }

        @Override
        public synchronized void setMute(boolean mode) throws RemoteException {
            Log.d(TAG, "setMute called, arg: " + mode);
            if(mNativeRunner == null){
                handleError(18, 
                        ErrorCodes.FM_DISABLED_ERROR,
                        null);
                return;
            } else {
                // 1 mutes, 0 unmutes
                int arg;
                if(mode){
                    arg = 1;
                } else {
                    arg = 0;
                }

                mNativeRunner.setMute(arg);
                blockForCommand(18);
                mMuted = mode;
                invalidateNotifications();
            }
        }

        // The callback forwards PS, RT and RT+ events to this listener, while PI and PTY are only
        // cached. Passing null stops the forwarding.
        @Override
        public void setOnRdsChangeListener(IOnRdsChangeListener listener)
                throws RemoteException {
            mRdsListener = listener;
        }

        // The value goes to the runner unchanged; nothing here clamps it.
        @Override
        public synchronized  void setVolume(int arg) throws RemoteException {
            if(mNativeRunner == null){
                handleError(22, 
                        ErrorCodes.FM_DISABLED_ERROR, 
                        null);
            } else {
                mNativeRunner.setVolume(arg);
                blockForCommand(22);
            }
        }

        // slot is one-based, so slot 1 reads presets index 0. An empty slot does nothing.
        // Otherwise the slot is recorded before tuning, and tune then persists it together with
        // the frequency. Calling the stub's own tune re-enters the monitor this thread already
        // holds, which Java allows.
        @Override
        public synchronized void tuneToSlot(int slot) throws RemoteException {
            FMPresets presets = FMPresets.getInstance(FMControllerService.this);
            FMStation station = presets.get(slot -1);
            if(station != null){
                mCurrentPresetSlot = slot;
                this.tune(station.freq);
            }
        }

        // persistState runs after the wait. On success the callback has already set mCurrentFreq
        // from the native reply; after a timeout the previous frequency is saved.
        @Override
        public synchronized void tune(int freq) throws RemoteException {
            if(mNativeRunner == null){
                handleError(0, 
                        ErrorCodes.FM_DISABLED_ERROR, 
                        null);
            } else {
                mNativeRunner.tune(freq);
                blockForCommand(0);
                persistState();
            }
        }

        // Audio mode 1 is reported as stereo. Any other value, or no reply, reports false.
        @Override
        public synchronized boolean isStereo() throws RemoteException {
            Log.d(TAG, "isStereo() called");
            if(mNativeRunner == null){
                handleError(15, 
                        ErrorCodes.FM_DISABLED_ERROR, 
                        null);
                return false;
            } else {
                mNativeRunner.getAudioMode();
                InternalFMServiceResult reply = blockForCommand(15);
                
                int type = -1;
                if(StringUtils.hasChars(reply.result)){
                    type = Integer.parseInt(reply.result);
                }

                return type == 1;
            }
        }

        // Not synchronized; the new mode reaches the widget through the refresh that follows right
        // away.
        @Override
        public void setUiMode(int mode) throws RemoteException {
            fmUiMode = mode;
            invalidateNotifications();
        }
        
        // Copies and clears under the bucket lock, which the callback also takes, so each recorded
        // event is handed out once. For example, after events 9 and 18 a call returns [9, 18], and
        // the next call returns an empty array.
        @Override
        public int[] getUiEventHistory() throws RemoteException {           
            synchronized(mEventBucket){
            int[] copy = new int[mEventBucket.size()];
            
            for(int i = 0; i < copy.length; i++){
                copy[i] = mEventBucket.get(i);
            }
            
            mEventBucket.clear();

            return copy;
            }
        }
    };
    
    private final SharedPreferences.OnSharedPreferenceChangeListener 
            mFmBandChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

                // Only the REGION key matters. A change re-applies the stored band to the native
                // service, or reports FM_DISABLED_ERROR if the radio is off.
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs,
                        String key) {
                    if(key.equals("REGION")){
                        setBand(FMSettings.getDefaultInstance(FMControllerService.this).getBand());
                    }
                }
    };

    private final IFMRadioServiceCallback mInternalServiceCallbackListener = new IFMRadioServiceCallback.Stub(){

        // Runs on a binder thread of the native service. Codes 4 to 8 are RDS updates that only
        // refresh the caches, the notification and the listener. Every other code is queued for
        // blockForCommand.
        @Override
        public void onCommandComplete(int cmd, int status, String value)
                throws RemoteException {
            switch (cmd){
                // Codes 9 and 18 are also recorded for getUiEventHistory, and then they still
                // reach the queue below like any other reply.
                case 9:
                    synchronized(mEventBucket){
                        mEventBucket.add(9);
                    }
                    break;
                case 18:
                    synchronized(mEventBucket){
                        mEventBucket.add(18);
                    }
                    break;
                default:
                    break;
            }
            if(cmd > 3 && cmd <= 8){
                // RDS events: PS, RT, PI, PTY and RT+
                if(cmd == 4){
                    mCurrentRdsPS = value;
                    invalidateNotifications();
                    // The listener is remote, and a RemoteException from it propagates out of this
                    // callback.
                    if(mRdsListener != null){
                        mRdsListener.onPsAvailable(value);
                    }
                } else if(cmd == 5){
                    mCurrentRdsRT = value;
                    invalidateNotifications();
                    if(mRdsListener != null){
                        mRdsListener.onRtAvailable(value);
                    }
                } else if(cmd == 6) {
                    mCurrentRdsPI = value;
                    invalidateNotifications();
                } else if(cmd == 7){
                    mCurrentRdsPTY = value;
                    invalidateNotifications();
                } else if(cmd == 8){
                    mCurrentRdsRTPLUS = value;
                    invalidateNotifications();
                    if(mRdsListener != null){
                        mRdsListener.onRtPlusAvailable(value);
                    }
                }
            } else {
                Log.d(TAG, "service response received: " 
                        + cmd + ", status: " + status 
                        + ", result: " + value);
                // Special case for tune/seek to cache changes in
                // frequency 
                if((cmd == 0 ||
                        cmd == 1) 
                        && status == 1){
                    // Only successful replies for codes 0 and 1 move the frequency. The old RDS
                    // text describes the previous station, so it is cleared. The notification is
                    // redrawn only when the frequency really changed: 98500 to 101100 redraws it,
                    // a repeat of 98500 does not.
                    int curr = mCurrentFreq;
                    // update state
                    mCurrentFreq = Integer.parseInt(value);
                    mCurrentRdsPS = null;
                    mCurrentRdsPI = null;
                    mCurrentRdsPTY = null;
                    mCurrentRdsRT = null;
                    mCurrentRdsRTPLUS = null;
                    
                    if(curr != mCurrentFreq){
                        invalidateNotifications();
                    }
                }
                // A status of 1 becomes success. The command code lets blockForCommand skip
                // replies meant for other commands.
                InternalFMServiceResult reply = 
                    new InternalFMServiceResult(cmd, 
                            status == 1, value);

                // hand the reply to blockForCommand
                mResponseQueue.add(reply);
            }
        }
    };
    
    /**
     * Holds up to 100 unread replies, and add throws IllegalStateException when it is full.
     * Replies that nobody waits for stay here until a later blockForCommand takes them out and
     * discards them.
     */
    private ArrayBlockingQueue<InternalFMServiceResult> mResponseQueue =
        new ArrayBlockingQueue<InternalFMServiceResult>(100);

    private final ServiceConnection mServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "FM controller service bound to native FM service");
           
            IFMRadioService internalService = IFMRadioService.Stub.asInterface(service);        
           
            try {
                Log.d(TAG, "registering callback listener with the internal service");
                // The callback is registered before the runner is published, so replies can reach
                // the queue as soon as other code sees a non-null runner. If registration fails,
                // the runner stays null and the radio counts as off.
                internalService.registerCallback(mInternalServiceCallbackListener);
                mNativeRunner = new NativeCommandRunner(mInternalServiceCallbackListener, internalService);
            } catch (RemoteException e) {
                Log.e(getString(R.string.app_name), "failure registering callback", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost native service only clears the runner. isPoweredOn then reports false and
            // commands report FM_DISABLED_ERROR, but nothing here refreshes the notification.
            mNativeRunner = null;
        }
    };

    @Override
    public void onCreate() {
        // Receivers registered here are unregistered in onDestroy. The music-service command
        // action is registered twice, once for each of the two pause receivers.
        super.onCreate();

        mActiveCallReceiver = new ActiveCallReceiver(this, mCallStartEndListener);
        
        registerReceiver(mAndroidPlayerReceiver, new IntentFilter("com.android.music.musicservicecommand"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(mBroadcastReciever, filter);
        IntentFilter music_commnad_filter = new IntentFilter();
        music_commnad_filter.addAction("com.android.music.musicservicecommand");
        music_commnad_filter.addAction("com.android.music.musicservicecommand.togglepause");
        music_commnad_filter.addAction("com.android.music.musicservicecommand.pause");
        music_commnad_filter.addAction("com.android.music.musicservicecommand.next");
        music_commnad_filter.addAction("com.android.music.musicservicecommand.previous");
        registerReceiver(mMusicCommandReceiver,music_commnad_filter);

        registerReceiver(mVolumeCommandReceiver, new IntentFilter("FM_VOLUME_CHANGE"));
        
        // register our listeners
        FMRegion.registerListener(this, mFmBandChangeListener);
        
        // The focus manager needs the audio-focus API, so older platforms skip it.
        if(AndroidUtils.getAPINumber() >= 8){
            sAudioFocusManager= new AudioFocusManager((AudioManager)getSystemService(AUDIO_SERVICE),this);
        }
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Intents are ignored while the radio is off, so none of these actions can power it on.
        if(intent == null){
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "Starting FMSControllerService, action: " + action);
        
        if(action == null){
            return;
        }
        
        if(mNativeRunner == null){
            return;
        }
        
        try {
            // Seeks run on a new thread because seek blocks until its reply or the timeout.
            // Direction 0 is up and 1 is down, and presses that arrive while mSeeking is set are
            // dropped.
            if(action.equals(ACTION_FM_SEEK_UP) || action.equals(ACTION_FM_SEEK_DOWN)){
                final int direction;
                if(action.equals(ACTION_FM_SEEK_UP)) {
                    direction = 0;
                } else {
                    direction = 1;
                }
                if(mSeeking){
                    // just eat these events
                } else {
                    (new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                mBinder.seek(direction);
                            } catch (RemoteException e) {
                                Log.e(getString(R.string.app_name), "seek command failed", e);
                            }
                        }
                        
                    })).start();
                }
            } else if(action.equals(ACTION_FM_MUTE)){
                if(mSeeking){
                    // just eat these events
                } else {
                    // The mute toggle runs on the calling thread and blocks until its reply or the
                    // timeout.
                    mBinder.setMute(!mMuted);
                }
            } else if(action.equals(ACTION_STOP_FM_RADIO)){
                // STOP tells PelvaZoMPD that FM is inactive; SWITCH_MPD shuts down without that
                // notice.
                shutdownInternalFmRadioService(true);
            } else if(action.equals(ACTION_SWITCH_MPD)){
                shutdownInternalFmRadioService(false);
            } else if(action.equals(ACTION_TUNE_NEXT_PRESET)){
                // Steps through the stored presets, wrapping at either end; see tuneToPreset.
                tuneToPreset(true);
            } else if(action.equals(ACTION_TUNE_PREV_PRESET)){
                tuneToPreset(false);
            } else if(action.equals(ACTION_INVALIDATE_WIDGET)){
                // Lets the widget force a redraw from the current cached state.
                invalidateNotifications();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "remote exception occured in onStart", e);
        }
    }

    @Override
    public void onDestroy() {
        // Shutdown notifies PelvaZoMPD, and it does nothing if the radio is already off.
        super.onDestroy();
        unregisterReceiver(mVolumeCommandReceiver);
        unregisterReceiver(mAndroidPlayerReceiver);
        unregisterReceiver(mBroadcastReciever);
        unregisterReceiver(mMusicCommandReceiver);
        shutdownInternalFmRadioService(true);
        FMRegion.unregisterListener(this, mFmBandChangeListener);
        
        mActiveCallReceiver.close();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // mBinder is the AIDL stub, which is itself an IBinder.
        return (IBinder) mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // A muted radio with no player bound is shut down, unless a call muted it; in that case
        // onCallEnd will unmute it later. An unmuted radio keeps playing as a foreground service.
        // Returning true asks Android to call onRebind when a client binds again.
        Log.d(TAG, "FM Player is unbinding from us");
        if(mNativeRunner != null){
            try {
                Log.d(TAG, "checking for mute");
                // This queries the device and blocks until the reply or the timeout.
                boolean muted = mBinder.isMute();
                Log.d(TAG, "muted is: " + muted);
                if(muted){
                    // keep running if we only muted for a call
                    if(!mPausedDuringCall){
                        shutdownInternalFmRadioService(true);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "error checking for mute");
            }
            
        }
        return true;
    }

    private void invalidateNotifications(){
        // Called after most state changes. It pushes a status snapshot to the widget, and it keeps
        // the service in the foreground only while the radio is on and unmuted; otherwise
        // stopForeground(true) also removes the notification.
        Log.d(TAG, "invalidateNotifications was called");
        MPDStatus status = new MPDStatus();
        status.mode = 3;
        status.status = mMuted ? 1 : 0;
        // The mode sent to the widget ends up 0 while the radio is off and 3 while it is on.
        status.mode = mNativeRunner == null ? 0 : 3;
        status.frequency = mCurrentFreq;
        status.slot = mCurrentPresetSlot;
        // The station name is the last PS text, which is null after a tune until new RDS data
        // arrives.
        status.radio_station_name = mCurrentRdsPS;
        status.fmUiMode = fmUiMode;
        LyricWidgetProvider provider = new LyricWidgetProvider();
        provider.updateWidget(this, status);
        
        // Update ongoing notification notification
        if(!mMuted && mNativeRunner != null){
            startForeground(R.id.notification_fm_service, createNotification()); 
        } else {
            // if stopped, stop foreground
            stopForeground(true);
        }
    }

    /**
     * Tells PelvaZoMPD whether FM radio currently holds playback.
     */
    private void notifyMPD(boolean active){
        // Sent with startService, so PelvaZoMPD is started if needed and receives the flag as an
        // intent extra.
        Intent intent = new Intent(this, PelvaZoMPD.class);
        intent.setAction("pelvazo.intent.action.SWITCH_FM_RADIO");
        intent.putExtra("isactive", active);
        startService(intent);
    }
    
    private final BroadcastReceiver mBroadcastReciever = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Airplane mode turning on, or headphones unplugged while the radio is on, shuts FM
            // down and notifies PelvaZoMPD. The toast tells the user why.
            if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)){
                if(intent.getExtras() != null){
                    // The state extra is true when airplane mode turns on; turning it off leaves
                    // the radio as it is.
                    boolean value = intent.getExtras().getBoolean("state", false);
                    if(value){
                        shutdownInternalFmRadioService(true);
                    }
                    
                }
            }
            else if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
                // State 0 means unplugged; plugging headphones in does not start the radio.
                int state = intent.getExtras().getInt("state");
                if(state == 0){
                    if(mNativeRunner != null){
                        Toast.makeText(FMControllerService.this, 
                                R.string.fm_headphones_required, Toast.LENGTH_SHORT).show();
                        shutdownInternalFmRadioService(true);
                    }
                }
            }
            
        }
    };
    /* Receives FM volume change broadcasts; currently only logs them. */
    private final BroadcastReceiver mVolumeCommandReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DEBUGDEBUG", "VOLUME COMMAND RECEIVED");
        }
    };
    
    /*    Listen for com.android.music.musicservicecommand which is sent to all apps that use
     * the system mediaplayer. On a pause command, mute the radio */
    private final BroadcastReceiver mMusicCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for the plain command action and four specific ones, but it acts only on
            // a command extra of "pause". It does not check power first, so while off, isMute
            // reports FM_DISABLED_ERROR and returns false, and setMute then reports the same
            // error.
            String command = intent.getStringExtra("command");
            String cmd = command;
            if ("pause".equals(cmd)) {
                try {
                    if(mBinder.isMute() == false) { //mute only it is not in muted state
                        mBinder.setMute(true);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG,"error muting on event", e);
                }
            }
        }
    };
    

    /* Mutes the radio when a music service pause command is received while FM is running */
    private final BroadcastReceiver mAndroidPlayerReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Holds the binder monitor across the power check and both calls, so shutdown cannot
            // clear the runner between them. The synchronized stub methods re-enter the same lock.
            synchronized(mBinder){
                if(mNativeRunner != null
                        && "com.android.music.musicservicecommand".equals(intent.getAction())){
                    if("pause".equals(intent.getStringExtra("command"))){
                        try {
                            if(mBinder.isMute() == false){ //mute only it is not in muted state
                                mBinder.setMute(true);
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "Error muting fm", e);
                        }
                    }
                }
            }
        }
        
    };
    
    // true if the radio was muted because a call started
    private boolean mPausedDuringCall = false;
    
    /* 
     * Listener for calls. We mute on call received and unmute on call end.
     */
    public ActiveCallReceiver.OnCallStartEndListener mCallStartEndListener = new ActiveCallReceiver.OnCallStartEndListener() {
        @Override
        public void onCallEnd() {
            Log.d(TAG, "call ended");
            synchronized(FMControllerService.this){
                
                if(mNativeRunner != null){
                    if(mPausedDuringCall) {
                        try{
                            //unmute only if the player was muted because of the call
                            mBinder.setMute(false);
                            mPausedDuringCall = false;
                        } catch (RemoteException e) {
                            Log.e(TAG, "remote exception occured", e);
                        }
                     }
                }   
            }
        }

        @Override
        public void onCallStart() {
            Log.e(TAG, "call started");

            synchronized(FMControllerService.this){
                if (mNativeRunner != null) {
                    try {
                        if(mBinder.isMute() == false) { //mute only it is not in muted state
                            mBinder.setMute(true);
                            mPausedDuringCall = true;
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "remote execption occured", e);
                    }
                }
            }
        }
        
    };
    
    /**
     * When an exception is given, its stack trace becomes the message text; otherwise the message
     * is null. Every call in this service passes null. A failure of the listener itself is logged
     * and swallowed.
     */
    private void handleError(int cmdCode, int errorCode, Exception e){
        Log.e(TAG, "error occured on command code: " 
                + cmdCode);
        String message = null;
        if(e != null){
        
            Log.e(TAG, "exception occured: ", e);
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            message = writer.toString();
            
        }
        
        if(mErrorListener != null){
            try {
                mErrorListener.onError(cmdCode, errorCode, message);
            } catch (RemoteException re) {
                Log.e(TAG, "error reporting error?", re);
            }
        }
    }
    
    /**
     * Safe to call repeatedly; it returns at once while the radio is off. notify controls whether
     * PelvaZoMPD is told that FM stopped.
     */
    private void shutdownInternalFmRadioService(boolean notify){
        synchronized(mBinder){
        if(mNativeRunner == null){
            return;
        }
        
        // tell the MPD that fm radio is no longer active
        if(notify){
            notifyMPD(false);
        }
        
        // do some state storage
        persistState();

        // A VerifyError from the amwrapper class is logged and shutdown goes on; the same guard
        // wraps setupAM at start-up.
        try {
            amwrapper wrapper = new amwrapper();
            wrapper.cleanupAM();
        } catch(VerifyError e) {
            Log.d(TAG,"caught wrapper exception");
        }
        
        synchronized(mBinder){
            if(mNativeRunner != null){
                // The runner is unhooked and cleared under the stub lock, so from here on
                // isPoweredOn and the null checks see the radio as off.
                mNativeRunner.unhookCallback(); 
                mNativeRunner = null;
            }
            
            try {
                if(mServiceConnection != null){
                    // Any exception from unbindService, such as the IllegalArgumentException
                    // thrown when the connection was never bound, is ignored so that shutdown
                    // still finishes.
                    this.unbindService(mServiceConnection);
                }
            } catch (Exception e) {
            }
        }
        // With the runner now null, the widget gets mode 0 and the foreground notification is
        // removed.
        invalidateNotifications();

        Log.d(TAG, "unbound from fm radio service");
        }
    }
    
    /**
     * PelvaZoMPD is told first; wrapper setup and binding then run on a new thread. mNativeRunner
     * appears later, in onServiceConnected.
     */
    private void startupInternalFmRadioService(){
        notifyMPD(true);
        (new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    amwrapper wrapper = new amwrapper();
                    wrapper.setupAM(FMControllerService.this);
                } catch (VerifyError e) {
                    Log.d(TAG,"caught wrapper exception");
                }
                Intent intent = new Intent("com.motorola.android.fmradio.FMRADIO_SERVICE");
                // BIND_AUTO_CREATE starts the native service if it isn't running. The service is
                // found by the implicit action of this intent.
                bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            }
        })).start();
    }

    /* Stores the current frequency and preset slot */
    private void persistState(){
        // commit writes synchronously, so the values are stored before shutdown unbinds.
        // mCurrentFreq is still -1 if no tune or seek has succeeded yet.
        SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_CURRENT_FREQ, mCurrentFreq);
        editor.putInt(KEY_CURRENT_SLOT, mCurrentPresetSlot);
        editor.commit();
    }

    /**
     * Only the frequency is read back; the saved slot is not restored here.
     */
    private int restoreFrequency(){
        SharedPreferences preferences = getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
        return preferences.getInt(KEY_CURRENT_FREQ, -1);
    }
   
    /**
     * Builds a custom-view notification: the formatted frequency goes in the artist view, the PS
     * name (or an empty string) in the title view, and the album image is hidden. Tapping it opens
     * FMPlayerActivity.
     */
    private Notification createNotification() {
        Notification n = new Notification();
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_now_playing);
        Intent intent = new Intent(this, FMPlayerActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        
        String freqStation = FMUtils.formatFrequency(this, mCurrentFreq);
        rv.setTextViewText(R.id.text_artist, freqStation);
        String mCurrentStation = mCurrentRdsPS == null ? "" : mCurrentRdsPS;
        rv.setTextViewText(R.id.text_title, mCurrentStation);
        rv.setViewVisibility(R.id.img_album, View.INVISIBLE);
        n.icon = R.drawable.stat_notify_musicplayer;
        n.flags = Notification.FLAG_ONGOING_EVENT;
        n.contentView = rv;
        n.contentIntent = pIntent;
        return n;
    }
    
    /**
     * Takes replies until one matches cmd, and replies that don't match are discarded for good.
     * Each poll waits the full timeout for that command, so a run of unrelated replies lengthens
     * the total wait. For example, waiting for 18 while the queue holds 0 and then 18 discards the
     * 0 reply and returns the 18 reply after the padding pause.
     */
    private InternalFMServiceResult blockForCommand(int cmd){
        InternalFMServiceResult response = null;
        while(true){
            InternalFMServiceResult reply = null;
            try {
               // An interrupt leaves reply null and is handled like a timeout.
               reply = mResponseQueue.poll(getTimeoutForCommand(cmd), TimeUnit.MILLISECONDS);
           } catch (InterruptedException e) {
           }      
            
            if(reply == null){
                handleError(cmd, 
                        ErrorCodes.TIMEOUT_ERROR, 
                        null);
                // return an empty reply with a bad response
                Log.e(getString(R.string.app_name), "timeout waiting for fm command: " + cmd);
                // Callers test the result with hasChars, so this empty result maps to -1, false or
                // an empty string.
                response = new InternalFMServiceResult(cmd, false, "");
                break;
            }
            // The reply code indexes COMMAND_TABLE to log the command's name.
            if(reply.cmd != cmd){
                // reply to some other command, skip it
                Log.d(getString(R.string.app_name), 
                    "spurious command received: " + FMRadioManagerOPT.COMMAND_TABLE[reply.cmd]);
            }
            else 
            {
                try {
                    Thread.sleep(COMMAND_PADDING_MILIS);
                } catch (InterruptedException e) {

                }
                Log.d(TAG, "proccessed command: "+ FMRadioManagerOPT.COMMAND_TABLE[reply.cmd]);
                return reply;
            }
        }
        return response;
    }
    
    /**
     * Not synchronized itself. It runs under the stub lock when called from setPoweredOn, and
     * without that lock when called from the REGION preference listener. Afterwards it saves the
     * frequency and slot again.
     */
    private void setBand(int band){
        Log.d(TAG, "setBand called, arg: " + band);
        if(mNativeRunner == null){
            handleError(19, 
                    ErrorCodes.FM_DISABLED_ERROR, 
                    null);
        } else {
            mNativeRunner.setBand(band);
            blockForCommand(19);
            invalidateNotifications();
            persistState();
        }
    }
    
    /*
     * Helper 
     */
    private int getTimeoutForCommand(int cmd){
        // COMMAND_TIMEOUT is indexed by command code, so cmd must be a valid index; a negative
        // code would throw ArrayIndexOutOfBoundsException.
        return FMRadioManagerOPT.COMMAND_TIMEOUT[cmd]; 
    }
    
    private void tuneToPreset(boolean next) throws RemoteException {
        // Finds the current slot's position in the preset list and moves one slot up or down,
        // wrapping at either end. Example with presets in slots 1, 2 and 3: from slot 2, next
        // tunes slot 3 and previous tunes slot 1.
        FMPresets presets = FMPresets.getInstance(this);
        
        FMStation[] stations = presets.getAll();
        if(stations == null){
            return;
        }
        
        // index of the current preset slot, zero if not found
        int record = 0;
        for(int i = 0; i < stations.length; i++){
            if(stations[i].preset_slot == mCurrentPresetSlot){
                record = i;
                break;
            }
        }

        if(next){
            // if we are at the end of the ladder, loop to first element
            if(record == stations.length-1 || mCurrentPresetSlot == -1){
                mBinder.tuneToSlot(1);
            } else {
                mBinder.tuneToSlot(mCurrentPresetSlot + 1);
            }
        } else {
            // From the first position, previous wraps to the last station's slot. A current slot
            // that isn't in the list also leaves record at 0, so it wraps the same way.
            if(record == 0){
                mBinder.tuneToSlot(stations[stations.length-1].preset_slot);
            } else {
                mBinder.tuneToSlot(mCurrentPresetSlot - 1);
            }
        }
        // refresh widget and notification
        invalidateNotifications();
    }
    
    /**
     * These values are passed as errorCode to the error listener. This service itself sends
     * TIMEOUT_ERROR from blockForCommand and FM_DISABLED_ERROR when the radio is off.
     */
    public static class ErrorCodes {
        public final static int GENERAL_ERROR = 1;
        public final static int TIMEOUT_ERROR = 2;
        public final static int FM_DISABLED_ERROR = 3;
        public final static int COMMAND_REJECTED = 4;
        public final static int INTERNAL_ERROR = 5;
        public final static int RDS_DISABLED_ERROR = 6;
    }

    @Override
    public int getVolume() {
        // Stays 0 only when the stub call throws. An off radio yields -1 from the stub, after
        // FM_DISABLED_ERROR has been reported.
        int volume = 0;
        try {
            volume = mBinder.getVolume();
        } catch (RemoteException e) {
            Log.e("PelvaZo", "Error getting volume", e);
        }
        return volume;
    }

    @Override
    public boolean isPlaying() {
        // Playing here means powered on, so a radio that is muted but on still counts as playing.
        return mNativeRunner != null;
    }

    @Override
    public void pauseIfPlaying() {
        // Shuts down without notifying PelvaZoMPD, the same as ACTION_SWITCH_MPD does.
        if(mNativeRunner != null){
            shutdownInternalFmRadioService(false);
        }
    }

    @Override
    public void setVolume(int volume) {
        try {
            // Delegates to the stub, which reports FM_DISABLED_ERROR while the radio is off.
            mBinder.setVolume(volume);
        } catch (RemoteException e) {
           Log.e("PelvaZo", "error setting volume");
        }
    }

    /**
     * Pausing shuts the radio down completely, without notifying PelvaZoMPD. Resuming powers it
     * on again on a new thread: start-up waits for the native service's connection, which arrives
     * on the main thread this is called on.
     */
    @Override
    public void togglePause() {
        if(mNativeRunner != null){
            shutdownInternalFmRadioService(false);
        } else {
            (new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mBinder.setPoweredOn(true);
                    } catch (RemoteException e) {
                        Log.e("PelvaZo", "exception powering on device", e);
                    }
                }

            })).start();
        }
    }
    
    /*
     * Make a best effort request for audio focus 
     */
    private void requestAudioFocus() {
        // Without a focus manager this does nothing, and power-on continues anyway.
        if(sAudioFocusManager != null) {
            sAudioFocusManager.requestAudioFocus();
        }
    }
}
