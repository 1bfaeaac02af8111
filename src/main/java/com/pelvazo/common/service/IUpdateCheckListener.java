/*
 * Binder interface for a single one-way-in-style callback, onUpdateStatus, that passes an
 * UpdateCheckStatus to a listener that may live in another process. The receiving side extends
 * Stub and implements onUpdateStatus; the calling side gets an object from asInterface, which is
 * the local listener itself in the same process or a Proxy otherwise. Proxy writes the interface
 * token, a null flag and the parcelled status, then transacts; Stub.onTransact checks the token,
 * reads the same fields in the same order and calls the listener.
 */
package com.pelvazo.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpdateCheckListener extends IInterface {
    void onUpdateStatus(UpdateCheckStatus u) throws RemoteException;
    
    public static abstract class Stub extends Binder implements IUpdateCheckListener {
        private static final java.lang.String DESCRIPTOR = "com.pelvazo.common.service.IUpdateCheckListener";

        /**
         * Transaction code shared by Proxy and onTransact; both sides must use the same value for
         * a call to be routed to onUpdateStatus.
         */
        static final int TRANSACTION_onUpdateStatus = 1;

        /**
         * Construct the stub at attach it to the interface. 
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and listener share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelvazo.common.service.IUpdateCheckListener interface, 
         * generating a proxy if needed. 
         */
        public static IUpdateCheckListener asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // A non-null result means the binder is a local object, so calls reach it directly
            // without parceling.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IUpdateCheckListener))) {
                return ((IUpdateCheckListener)iin);
            }
            return new IUpdateCheckListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the system query for the interface name with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onUpdateStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    UpdateCheckStatus status;
                    // The leading int is the proxy's null flag: nonzero means a parcelled status
                    // follows, zero means null was passed.
                    if ((0!=data.readInt())) {
                        status = UpdateCheckStatus.CREATOR.createFromParcel(data);
                    }
                    else {
                        status = null;
                    }
                    this.onUpdateStatus(status);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUpdateCheckListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onUpdateStatus(UpdateCheckStatus u) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((u!=null)) {
                        data.writeInt(1);
                        u.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make a blocking call; readException then rethrows any exception
                    // the receiving side reported through the reply.
                    mRemote.transact(Stub.TRANSACTION_onUpdateStatus, data, reply, 0);
                    reply.readException();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

}
