/*
 * Defines a Binder interface with one call, onError, that carries a command code, an error code
 * and a stack-trace string between processes. Stub is the receiving side: a subclass implements
 * onError, and onTransact unpacks incoming transaction 1 into that call. Proxy is the sending
 * side, which asInterface hands out when the binder lives in another process. Proxy writes the
 * three arguments in the same order that Stub reads them back.
 */
package com.motorola.cmp.service.fm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnErrorListener extends IInterface
{

	public abstract void onError(int commandCode, int errorCode, String stackTrace) throws RemoteException;

	public static abstract class Stub extends Binder
		implements IOnErrorListener
	{

		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * A null binder yields null. A binder whose local interface matches the descriptor is
		 * returned as itself, so in-process callers skip parceling; any other binder is wrapped in
		 * a Proxy.
		 */
		public static com.motorola.cmp.service.fm.IOnErrorListener asInterface(IBinder binder)
		{
			Object iin;
			if(binder == null)
			{
				iin = null;
			} else
			{
				iin = binder.queryLocalInterface("com.motorola.cmp.service.fm.IOnErrorListener");
				if(iin == null || !(iin instanceof com.motorola.cmp.service.fm.IOnErrorListener))
					iin = new Proxy(binder);
				else
					iin = (com.motorola.cmp.service.fm.IOnErrorListener)iin;
			}
			return (com.motorola.cmp.service.fm.IOnErrorListener)iin;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException
		{
			boolean handled = true;
			switch(code)
			{
			default:
				handled = super.onTransact(code, data, reply, flags);
				break;

			case 1:
				// Rejects the call unless the sender wrote this descriptor first, as Proxy does
				// before its arguments.
				data.enforceInterface("com.motorola.cmp.service.fm.IOnErrorListener");
				int commandCode = data.readInt();
				int errorCode = data.readInt();
				String stackTrace = data.readString();
				onError(commandCode, errorCode, stackTrace);
				reply.writeNoException();
				break;

			// Binder's standard interface query, answered with the descriptor.
			case 1598968902:
				reply.writeString("com.motorola.cmp.service.fm.IOnErrorListener");
				break;
			}
			return handled;
		}

		private static final String DESCRIPTOR = "com.motorola.cmp.service.fm.IOnErrorListener";
		static final int TRANSACTION_onError = 1;

		public Stub()
		{
			attachInterface(this, "com.motorola.cmp.service.fm.IOnErrorListener");
		}

		private static class Proxy
			implements IOnErrorListener
		{

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return "com.motorola.cmp.service.fm.IOnErrorListener";
			}

			public void onError(int commandCode, int errorCode, String stackTrace)
				throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.motorola.cmp.service.fm.IOnErrorListener");
					data.writeInt(commandCode);
					data.writeInt(errorCode);
					data.writeString(stackTrace);
					// Flag 0 makes this a blocking two-way call, and readException then rethrows
					// any exception the receiver reported.
					mRemote.transact(1, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
		}
	}

}
