/*
 * Binder IPC contract for download progress callbacks: one job, a list of jobs, a count, and the
 * id of a cancelled job. Stub is subclassed by the listener. asInterface returns it directly
 * in-process and otherwise wraps the binder in Proxy. Each Proxy method writes the interface token
 * and its argument, then sends a FLAG_ONEWAY transact, so the caller does not wait for the
 * listener to run. onTransact reads the arguments in the same order and dispatches to the matching
 * method. DownloadJob crosses the boundary through its CREATOR and writeToParcel.
 */
package com.motorola.cmp.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.cmp.common.model.DownloadJob;

import java.util.List;

public interface IDownloadStateChangeListener extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IDownloadStateChangeListener
    {
        /**
         * Interface token: every proxy call writes it, and onTransact checks it with
         * enforceInterface before reading arguments.
         */
        private static final String DESCRIPTOR = "com.motorola.cmp.service.IDownloadStateChangeListener";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IDownloadStateChangeListener interface,
         * generating a proxy if needed.
         */
        public static IDownloadStateChangeListener asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A binder owned by a stub in this process returns that stub, so local callers invoke
            // the listener directly without a Parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IDownloadStateChangeListener))) {
                return ((IDownloadStateChangeListener)iin);
            }
            return new IDownloadStateChangeListener.Stub.Proxy(obj);
        }
        
        public IBinder asBinder()
        {
            return this;
        }

        // all calls are one-way, so no reply is written
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case Stub.TRANSACTION_stateChanged:
                     {
                        data.enforceInterface(DESCRIPTOR);
                        DownloadJob job;
                        // A nullable job is sent with a leading marker: 0 means null, any other
                        // value means a DownloadJob follows, matching the 1 or 0 written in
                        // Proxy.stateChanged.
                        if ((0!=data.readInt())) {
                            job = DownloadJob.CREATOR.createFromParcel(data);
                        }
                        else {
                            job = null;
                        }
                        this.stateChanged(job);
                    }
                    return true;
                case Stub.TRANSACTION_statesChanged:
                     {
                        data.enforceInterface(DESCRIPTOR);
                        final List<DownloadJob> jobs;
                        // createTypedArrayList reads an element count and then each job; a null
                        // list written by writeTypedList arrives as a count of -1 and is rebuilt
                        // as null.
                        jobs = data.createTypedArrayList(DownloadJob.CREATOR);
                        this.statesChanged(jobs);
                    }
                    return true;
                case Stub.TRANSACTION_countChanged:
                     {
                        data.enforceInterface(DESCRIPTOR);
                        int value;
                        value = data.readInt();
                        this.countChanged(value);
                    }
                    return true;
                case Stub.TRANSACTION_jobCancelled:
                     {
                        data.enforceInterface(DESCRIPTOR);
                        int jobId;
                        jobId = data.readInt();
                        this.jobCancelled(jobId);
                    }
                    return true;
                // Descriptor queries are the one case here that writes to reply.
                case INTERFACE_TRANSACTION:
                     {
                        reply.writeString(DESCRIPTOR);
                    }
                    return true;
            }
            // Unknown codes are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IDownloadStateChangeListener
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
            @Override public void stateChanged(DownloadJob job) throws RemoteException
            {
                // Only a data parcel is obtained: with FLAG_ONEWAY, transact queues the call and
                // returns without a reply parcel, so no remote exception can be read back.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The marker lets a null job survive marshalling; onTransact reads it before
                    // deciding whether to unparcel a job.
                    if ((job!=null)) {
                        _data.writeInt(1);
                        job.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
					
					mRemote.transact(Stub.TRANSACTION_stateChanged, _data, null, Binder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
			
			@Override public void statesChanged(List<DownloadJob> jobs) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeTypedList writes the element count and then each job, including a
					// per-element null marker.
					_data.writeTypedList(jobs);
					mRemote.transact(Stub.TRANSACTION_statesChanged, _data, null, Binder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			
			@Override public void countChanged(int value) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_countChanged, _data, null, Binder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
			
			@Override public void jobCancelled(int jobId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(jobId);
					mRemote.transact(Stub.TRANSACTION_jobCancelled, _data, null, Binder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

        }
        /**
         * Codes FIRST_CALL_TRANSACTION+0 through +3 fix the wire numbering; reordering them would
         * route calls to the wrong method unless both ends change together.
         */
        static final int TRANSACTION_stateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0); 
	    static final int TRANSACTION_statesChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
	    static final int TRANSACTION_countChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
	    static final int TRANSACTION_jobCancelled = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * On the receiving side these run when a call arrives; for a remote caller they run on a
     * binder thread, not the main thread.
     */
    void stateChanged(DownloadJob job) throws RemoteException;
	void statesChanged(List<DownloadJob> jobs) throws RemoteException;
	void countChanged(int value) throws RemoteException;
	void jobCancelled(int jobId) throws RemoteException;
	
}
