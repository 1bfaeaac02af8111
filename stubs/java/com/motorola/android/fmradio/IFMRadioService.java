/* Stands in for the phone's FM radio service interface (com.motorola.android.fmradio), which no
 * registry serves: a hand-written Binder interface with the calls the app makes. Frequencies are
 * in kHz. The commands returning boolean only say whether the command was accepted; their result
 * arrives through IFMRadioServiceCallback. Arguments and results travel as Parcel values. */
package com.motorola.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stub.asInterface gives back the service object itself when the binder lives in this process, and
 * otherwise wraps it in Proxy. Proxy writes the interface token, then all arguments as one Parcel
 * array, and sends them as transaction FIRST_CALL_TRANSACTION plus the method's index. onTransact
 * undoes this: it checks the token, reads the array, calls the method chosen by the index and
 * writes the result as one value, null for the two void calls. Proxy and onTransact must keep the
 * same index order as the declarations, and codes outside 0 to 21 go to Binder's own handling.
 * Callbacks cross as their binders and are rebuilt with IFMRadioServiceCallback.Stub.asInterface.
 */
public interface IFMRadioService extends IInterface {
    void registerCallback(IFMRadioServiceCallback cb) throws RemoteException;
    void unregisterCallback(IFMRadioServiceCallback cb) throws RemoteException;
    boolean tune(int freq) throws RemoteException;
    /* direction: 0 up, 1 down */
    boolean seek(int direction) throws RemoteException;
    boolean setBand(int band) throws RemoteException;
    int getBand() throws RemoteException;
    int getMinFrequence() throws RemoteException;
    int getMaxFrequence() throws RemoteException;
    int getStepUnit() throws RemoteException;
    boolean getCurrentFreq() throws RemoteException;
    /* 1 mutes, 0 unmutes */
    boolean setMute(int mute) throws RemoteException;
    boolean isMute() throws RemoteException;
    /* 0 to 15 */
    boolean setVolume(int volume) throws RemoteException;
    boolean getVolume() throws RemoteException;
    boolean getAudioMode() throws RemoteException;
    boolean setRdsEnable(boolean on, int mode) throws RemoteException;
    boolean isRdsEnable() throws RemoteException;
    int getRdsPI() throws RemoteException;
    String getRdsPS() throws RemoteException;
    int getRdsPTY() throws RemoteException;
    String getRdsRT() throws RemoteException;
    String getRdsRTPLUS() throws RemoteException;

    abstract class Stub extends Binder implements IFMRadioService {
        static final String DESCRIPTOR = "com.motorola.android.fmradio.IFMRadioService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public static IFMRadioService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            return local instanceof IFMRadioService ? (IFMRadioService) local : new Proxy(b);
        }

        /* Transaction n (from FIRST_CALL_TRANSACTION) is the n-th method above. */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int n = code - FIRST_CALL_TRANSACTION;
            if (n < 0 || n > 21) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Object[] a = data.readArray(getClass().getClassLoader());
            Object r = null;
            switch (n) {
                case 0: registerCallback(IFMRadioServiceCallback.Stub.asInterface((IBinder) a[0])); break;
                case 1: unregisterCallback(IFMRadioServiceCallback.Stub.asInterface((IBinder) a[0])); break;
                case 2: r = tune((Integer) a[0]); break;
                case 3: r = seek((Integer) a[0]); break;
                case 4: r = setBand((Integer) a[0]); break;
                case 5: r = getBand(); break;
                case 6: r = getMinFrequence(); break;
                case 7: r = getMaxFrequence(); break;
                case 8: r = getStepUnit(); break;
                case 9: r = getCurrentFreq(); break;
                case 10: r = setMute((Integer) a[0]); break;
                case 11: r = isMute(); break;
                case 12: r = setVolume((Integer) a[0]); break;
                case 13: r = getVolume(); break;
                case 14: r = getAudioMode(); break;
                case 15: r = setRdsEnable((Boolean) a[0], (Integer) a[1]); break;
                case 16: r = isRdsEnable(); break;
                case 17: r = getRdsPI(); break;
                case 18: r = getRdsPS(); break;
                case 19: r = getRdsPTY(); break;
                case 20: r = getRdsRT(); break;
                default: r = getRdsRTPLUS(); break;
            }
            reply.writeNoException();
            reply.writeValue(r);
            return true;
        }

        private static class Proxy implements IFMRadioService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            private Object call(int n, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeArray(args);
                    mRemote.transact(FIRST_CALL_TRANSACTION + n, data, reply, 0);
                    reply.readException();
                    return reply.readValue(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerCallback(IFMRadioServiceCallback cb) throws RemoteException { call(0, cb.asBinder()); }
            public void unregisterCallback(IFMRadioServiceCallback cb) throws RemoteException { call(1, cb.asBinder()); }
            public boolean tune(int freq) throws RemoteException { return (Boolean) call(2, freq); }
            public boolean seek(int direction) throws RemoteException { return (Boolean) call(3, direction); }
            public boolean setBand(int band) throws RemoteException { return (Boolean) call(4, band); }
            public int getBand() throws RemoteException { return (Integer) call(5); }
            public int getMinFrequence() throws RemoteException { return (Integer) call(6); }
            public int getMaxFrequence() throws RemoteException { return (Integer) call(7); }
            public int getStepUnit() throws RemoteException { return (Integer) call(8); }
            public boolean getCurrentFreq() throws RemoteException { return (Boolean) call(9); }
            public boolean setMute(int mute) throws RemoteException { return (Boolean) call(10, mute); }
            public boolean isMute() throws RemoteException { return (Boolean) call(11); }
            public boolean setVolume(int volume) throws RemoteException { return (Boolean) call(12, volume); }
            public boolean getVolume() throws RemoteException { return (Boolean) call(13); }
            public boolean getAudioMode() throws RemoteException { return (Boolean) call(14); }
            public boolean setRdsEnable(boolean on, int mode) throws RemoteException { return (Boolean) call(15, on, mode); }
            public boolean isRdsEnable() throws RemoteException { return (Boolean) call(16); }
            public int getRdsPI() throws RemoteException { return (Integer) call(17); }
            public String getRdsPS() throws RemoteException { return (String) call(18); }
            public int getRdsPTY() throws RemoteException { return (Integer) call(19); }
            public String getRdsRT() throws RemoteException { return (String) call(20); }
            public String getRdsRTPLUS() throws RemoteException { return (String) call(21); }
        }
    }
}
