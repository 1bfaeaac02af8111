/*
 * Binder IPC contract for a callback that reports a status value for an item at a position. Stub
 * is subclassed on the receiving side. asInterface hands back the local object when the binder
 * lives in the same process, and otherwise wraps it in Proxy. Proxy writes the interface token,
 * position and status into a Parcel and makes a blocking transact. onTransact reads the two ints
 * in that same order, calls onStatusChanged and writes an empty no-exception reply, which Proxy
 * consumes with readException. Both ends must share DESCRIPTOR and the transaction code.
 */
package com.motorola.cmp.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAlbumStatusChangedListener extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IAlbumStatusChangedListener
    {
        /**
         * Interface token: the proxy writes it first and enforceInterface checks it, so a caller
         * using another interface name is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.motorola.cmp.service.IAlbumStatusChangedListener";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IAlbumStatusChangedListener interface,
         * generating a proxy if needed.
         */
        public static IAlbumStatusChangedListener asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // queryLocalInterface finds an object only when this binder is a stub in the same
            // process, so local callers skip marshalling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IAlbumStatusChangedListener))) {
                return ((IAlbumStatusChangedListener)iin);
            }
            return new IAlbumStatusChangedListener.Stub.Proxy(obj);
        }
        
        public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case Stub.TRANSACTION_onStatusChanged:
                     {
                        // Reads must follow the proxy's write order exactly: token, then position,
                        // then status.
                        data.enforceInterface(DESCRIPTOR);
                        int position;
                        position = ((int)(data.readInt()));
                        int status;
                        status = ((int)(data.readInt()));
                        this.onStatusChanged(position, status);
                        reply.writeNoException();
                    }
                    return true;
                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                     {
                        reply.writeString(DESCRIPTOR);
                    }
                    return true;
            }
            // Codes this interface does not define fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IAlbumStatusChangedListener
        {
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            public IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void onStatusChanged(int position, int status) throws RemoteException
            {
                // Both parcels come from the framework pool and are recycled in finally, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(position);
                    _data.writeInt(status);
                    mRemote.transact(Stub.TRANSACTION_onStatusChanged, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        
        /**
         * The one call code, offset from FIRST_CALL_TRANSACTION; Proxy and onTransact must use the
         * same value.
         */
        static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    void onStatusChanged(int position, int status) throws RemoteException;
}
