/*
 * Binder IPC contract for a callback that reports import progress as a pair of ints, progress and
 * total. Stub is subclassed by the listener. asInterface returns the stub itself for an in-process
 * binder and otherwise builds Proxy around the remote binder. Proxy writes the interface token,
 * progress and total, then blocks in transact until onTransact has called onStatusChanged and
 * written a no-exception reply. The two ends rely on the same descriptor, call code and argument
 * order.
 */
package com.motorola.cmp.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImportStatusChangedListener extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IImportStatusChangedListener
    {
        /**
         * Interface token checked by enforceInterface; a call written for a different interface
         * name fails with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.motorola.cmp.service.IImportStatusChangedListener";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IImportStatusChangedListener interface,
         * generating a proxy if needed.
         */
        public static IImportStatusChangedListener asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A local stub with this descriptor is returned as is, so in-process callers avoid
            // parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IImportStatusChangedListener))) {
                return ((IImportStatusChangedListener)iin);
            }
            return new IImportStatusChangedListener.Stub.Proxy(obj);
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
                        // Arguments are read in the proxy's write order, progress before total;
                        // swapping either side swaps the values.
                        data.enforceInterface(DESCRIPTOR);
                        int progress;
                        progress = data.readInt();
                        int total;
                        total = data.readInt();
                        this.onStatusChanged(progress, total);
                        // The empty success reply is what Proxy's readException expects; an
                        // exception thrown by onStatusChanged propagates instead.
                        reply.writeNoException();
                    }
                    return true;
                case INTERFACE_TRANSACTION:
                     {
                        reply.writeString(DESCRIPTOR);
                    }
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IImportStatusChangedListener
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
            @Override public void onStatusChanged(int progress, int total) throws RemoteException
            {
                // Pooled parcels are recycled in finally, so a RemoteException from transact does
                // not leak them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    _data.writeInt(total);
                    // Flags of 0 make this a blocking call: the caller waits until the listener's
                    // onStatusChanged returns.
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
         * Single call code at FIRST_CALL_TRANSACTION; Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    void onStatusChanged(int progress, int total) throws RemoteException;
}
