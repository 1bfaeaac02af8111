/* Stands in for the phone's FM radio service callback (com.motorola.android.fmradio), which no
 * registry serves: a hand-written Binder interface. The service reports each finished command,
 * and RDS data as it arrives, with a command code of FMRadioManagerOPT; status 1 means success. */
package com.motorola.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * asInterface gives the local object when there is one, else a proxy sending the token, cmd,
 * status and value as transaction FIRST_CALL_TRANSACTION; onTransact checks the token and reads
 * the three back in that order, passing other codes to Binder.
 */
public interface IFMRadioServiceCallback extends IInterface {
    void onCommandComplete(int cmd, int status, String value) throws RemoteException;

    abstract class Stub extends Binder implements IFMRadioServiceCallback {
        static final String DESCRIPTOR = "com.motorola.android.fmradio.IFMRadioServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public static IFMRadioServiceCallback asInterface(final IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFMRadioServiceCallback) {
                return (IFMRadioServiceCallback) local;
            }
            return new IFMRadioServiceCallback() {
                public IBinder asBinder() {
                    return b;
                }

                public void onCommandComplete(int cmd, int status, String value) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(cmd);
                        data.writeInt(status);
                        data.writeString(value);
                        b.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            };
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onCommandComplete(data.readInt(), data.readInt(), data.readString());
            reply.writeNoException();
            return true;
        }
    }
}
