/*
 * Defines a Binder IPC contract with three calls: set a status listener, start an update check,
 * and cancel it. A service extends Stub to receive the calls, and clients get an object from
 * asInterface. When the client is in another process, each Proxy call writes the interface token
 * and any argument into a Parcel and sends it with a fixed transaction code. It then reads back
 * any exception. Stub.onTransact matches the code, checks the token and calls the service's own
 * method. Both sides must agree on DESCRIPTOR and on the transaction numbering.
 */
package com.pelvazo.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpdateCheckService extends IInterface
{
    /**
     * Sets the listener to receive status notifications
     */
	void setListener(IUpdateCheckListener callback) throws RemoteException;
	
	/**
	 * Checks for update
	 */
	void checkForUpdate() throws RemoteException;
    
	/**
	 * Cancels the request
	 */
	void cancel() throws RemoteException;
	
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IUpdateCheckService
    {
    	/**
    	 * The proxy writes this string as a token and the stub checks it with enforceInterface, so
    	 * a mismatch between the two sides makes every call fail.
    	 */
    	private static final String DESCRIPTOR = "com.pelvazo.common.service.IUpdateCheckService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering this object as the local interface lets asInterface hand it back
            // directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IUpdateCheckService interface,
         * generating a proxy if needed.
         */
        public static IUpdateCheckService asInterface(IBinder obj)
        {
            if ((obj == null))
                return null;

            // queryLocalInterface returns non-null only for a binder in this process that attached
            // the same descriptor, so such calls skip Parcel marshalling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUpdateCheckService)))
                return (IUpdateCheckService) iin;
            
            // Any other binder lives in a remote process, so every call must be marshalled through
            // a Proxy.
            return new Proxy(obj);
        }

        /** {@inheritDoc} */
        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // The codes matched here are the ones Proxy sends, taken from the constants below.
            switch (code)
            {
                // This is the framework's descriptor query, so it is answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setListener:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binderCallback;
                    // This is null when the client passed a null listener; asInterface then
                    // returns null, and setListener receives null.
                    binderCallback = data.readStrongBinder();
                    IUpdateCheckListener callback = IUpdateCheckListener.Stub.asInterface(binderCallback);
                    setListener(callback);
                    // Writing the no-exception header is what lets the proxy's readException
                    // return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkForUpdate:
                {
                    data.enforceInterface(DESCRIPTOR);
                    checkForUpdate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel:
                {
                    data.enforceInterface(DESCRIPTOR);
                    cancel();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION; renumbering one requires the same
         * change on both client and service, or calls reach the wrong method.
         */
        static final int TRANSACTION_setListener = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_checkForUpdate = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class Proxy implements IUpdateCheckService
        {
            /**
             * This is the remote binder that every proxied call is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            /** {@inheritDoc} */
            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /** {@inheritDoc} */
            @Override
        	public void setListener(IUpdateCheckListener callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the stub decodes back to
                    // null.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags of 0 make a synchronous call that blocks until the remote onTransact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_setListener, _data, _reply, 0);
                    // If the service wrote an exception into the reply, it is rethrown here;
                    // otherwise this returns normally.
                    _reply.readException();
                }
                finally
                {
                    // Recycling in finally returns both Parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            
            /** {@inheritDoc} */
            @Override
            public void checkForUpdate() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkForUpdate, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            
            /** {@inheritDoc} */
            @Override
            public void cancel() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
