/*
 * Carries calls to a download queue service across processes over Android binder: Stub receives
 * transactions and dispatches them to the concrete service, and its private Proxy turns each
 * interface call into a transaction on a remote binder. Both sides share the DESCRIPTOR token, the
 * TRANSACTION_ codes and the order in which each call writes and reads its arguments and results,
 * so any change must be made to Stub and Proxy together. A Proxy call writes the token, then the
 * arguments; onTransact checks the token, calls the method, writes an exception header and then
 * the result, which the Proxy reads back in the same order. Single jobs go through writeJob and
 * readJob, lists through typed-list calls, and listeners as strong binders.
 */
package com.motorola.cmp.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.cmp.common.model.DownloadJob;

import java.util.List;

/**
 * The binder interface of PelvaZoDownloader, written by hand like IDownloadStateChangeListener
 * (which it passes along). Jobs are written after a presence flag, so null can be sent.
 */
public interface IPelvaZoDownloader extends IInterface
{
    /**
     * Base for the implementing side: a subclass supplies the nine methods, and onTransact maps
     * incoming codes to them.
     */
    public static abstract class Stub extends Binder implements IPelvaZoDownloader
    {
        /**
         * Written first into every request and checked by enforceInterface, so it must be equal on
         * both sides; it is also the key asInterface looks up.
         */
        private static final String DESCRIPTOR = "com.motorola.cmp.service.IPelvaZoDownloader";

        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface on it returns it,
            // which is what lets asInterface skip the Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process is returned as is; its calls then run on the caller's thread.
         */
        public static IPelvaZoDownloader asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPelvaZoDownloader) {
                return (IPelvaZoDownloader) iin;
            }
            // A binder from another process yields a new Proxy on each call; nothing is cached.
            return new IPelvaZoDownloader.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Layout is an int flag 1 followed by the job's parcel data, or just 0 for null; readJob
         * must mirror this exactly, or every later field in the parcel is misread.
         */
        static void writeJob(Parcel p, DownloadJob job)
        {
            if (job != null) {
                p.writeInt(1);
                job.writeToParcel(p, 0);
            } else {
                p.writeInt(0);
            }
        }

        static DownloadJob readJob(Parcel p)
        {
            // Reads the flag first; for 0 nothing else is consumed and null comes back.
            return (p.readInt() != 0) ? DownloadJob.CREATOR.createFromParcel(p) : null;
        }

        /**
         * For remote callers this runs on a binder thread of this process; the reply gets an
         * exception header before any result, matching readException in Proxy.call.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Answers the platform's descriptor query without a token check, as no token precedes
            // it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the nine of this interface go to Binder's default handling, which
            // covers the other system codes and returns false for unknown ones.
            if (code < TRANSACTION_getQueueCount || code > TRANSACTION_getAllQueue) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token Proxy.start wrote is absent or differs,
            // before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getQueueCount: {
                    int result = this.getQueueCount();
                    // Written only after the method has returned; Proxy.call reads this header
                    // before the result.
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_getAllJobs: {
                    List<DownloadJob> result = this.getAllJobs();
                    reply.writeNoException();
                    // A null list is written as a length of -1 and read back as null by
                    // createTypedArrayList, so null and empty stay distinct.
                    reply.writeTypedList(result);
                    break;
                }
                case TRANSACTION_registerUpdateCallback:
                    // readStrongBinder may give null, which asInterface passes through, so the
                    // implementation can receive a null listener.
                    this.registerUpdateCallback(IDownloadStateChangeListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterUpdateCallback:
                    // For a remote caller this wrapper is a new object, not the one seen at
                    // registration; the binder inside it is what identifies the listener.
                    this.unregisterUpdateCallback(IDownloadStateChangeListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_enableProgressNotifications:
                    // Any nonzero int counts as true; Proxy sends 1 or 0.
                    this.enableProgressNotifications(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_queueJob: {
                    // The job is null when the caller passed null.
                    boolean result = this.queueJob(readJob(data));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_cancelJob:
                    this.cancelJob(data.readLong());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getActiveJob: {
                    DownloadJob result = this.getActiveJob();
                    reply.writeNoException();
                    // A null active job is sent as flag 0 alone.
                    writeJob(reply, result);
                    break;
                }
                case TRANSACTION_getAllQueue: {
                    List<DownloadJob> result = this.getAllQueue();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    break;
                }
            }
            // Reached for all nine codes, telling the caller the call was handled.
            return true;
        }

        /**
         * Client side: it holds the remote binder and serialises every call, and each method
         * blocks until the service replies, since transact is called with flags 0 rather than
         * one-way.
         */
        private static class Proxy implements IPelvaZoDownloader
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

            /**
             * Every request begins with the token so that enforceInterface on the other side
             * passes.
             */
            private Parcel start()
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call and recycles data. The reply is returned past its exception header
             * and the caller recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException
            {
                // Example: for getQueueCount the remote side writes the header and then an int;
                // readException consumes the header, rethrows any exception reported there, and
                // leaves the reply positioned at the int.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // Only on failure is the reply recycled here; on success ownership passes to
                    // the caller.
                    reply.recycle();
                    throw e;
                } finally {
                    // Runs on every path, so callers hand data over and must not touch it after
                    // call.
                    data.recycle();
                }
            }

            @Override public int getQueueCount() throws RemoteException
            {
                Parcel reply = call(Stub.TRANSACTION_getQueueCount, start());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override public List<DownloadJob> getAllJobs() throws RemoteException
            {
                Parcel reply = call(Stub.TRANSACTION_getAllJobs, start());
                try {
                    return reply.createTypedArrayList(DownloadJob.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override public void registerUpdateCallback(IDownloadStateChangeListener callback) throws RemoteException
            {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // There is nothing to read but the header, so the reply is recycled at once.
                call(Stub.TRANSACTION_registerUpdateCallback, data).recycle();
            }

            @Override public void unregisterUpdateCallback(IDownloadStateChangeListener callback) throws RemoteException
            {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(Stub.TRANSACTION_unregisterUpdateCallback, data).recycle();
            }

            @Override public void enableProgressNotifications(boolean state) throws RemoteException
            {
                Parcel data = start();
                data.writeInt(state ? 1 : 0);
                call(Stub.TRANSACTION_enableProgressNotifications, data).recycle();
            }

            @Override public boolean queueJob(DownloadJob job) throws RemoteException
            {
                Parcel data = start();
                writeJob(data, job);
                Parcel reply = call(Stub.TRANSACTION_queueJob, data);
                try {
                    // Decodes the service's 1 or 0 back into a boolean.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override public void cancelJob(long jobId) throws RemoteException
            {
                Parcel data = start();
                data.writeLong(jobId);
                call(Stub.TRANSACTION_cancelJob, data).recycle();
            }

            @Override public DownloadJob getActiveJob() throws RemoteException
            {
                Parcel reply = call(Stub.TRANSACTION_getActiveJob, start());
                try {
                    // Null when the service sent flag 0.
                    return readJob(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override public List<DownloadJob> getAllQueue() throws RemoteException
            {
                Parcel reply = call(Stub.TRANSACTION_getAllQueue, start());
                try {
                    // Null comes back when the service returned a null list.
                    return reply.createTypedArrayList(DownloadJob.CREATOR);
                } finally {
                    reply.recycle();
                }
            }
        }

        // Codes are positional and must match on both sides; new methods go after the last one.
        static final int TRANSACTION_getQueueCount = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getAllJobs = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerUpdateCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unregisterUpdateCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_enableProgressNotifications = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_queueJob = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_cancelJob = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getActiveJob = (IBinder.FIRST_CALL_TRANSACTION + 7);
        /**
         * onTransact's range check uses getQueueCount and getAllQueue as the lowest and highest
         * codes, so a code added after this one must also replace getAllQueue in that check.
         */
        static final int TRANSACTION_getAllQueue = (IBinder.FIRST_CALL_TRANSACTION + 8);
    }

    /**
     * Calls through a Proxy throw RemoteException when the service process is gone or the
     * transaction fails; calls on a local Stub run directly on the caller's thread.
     */
    int getQueueCount() throws RemoteException;
    List<DownloadJob> getAllJobs() throws RemoteException;
    void registerUpdateCallback(IDownloadStateChangeListener callback) throws RemoteException;
    void unregisterUpdateCallback(IDownloadStateChangeListener callback) throws RemoteException;
    void enableProgressNotifications(boolean state) throws RemoteException;
    boolean queueJob(DownloadJob job) throws RemoteException;
    void cancelJob(long jobId) throws RemoteException;
    DownloadJob getActiveJob() throws RemoteException;
    List<DownloadJob> getAllQueue() throws RemoteException;
}
