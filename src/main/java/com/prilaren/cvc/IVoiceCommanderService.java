/*
 * Defines a Binder contract of eight remote calls: a boolean getter and setter, start and stop
 * with a boolean argument, a no-argument destroy, and three calls that each take one int. A client
 * turns an IBinder into this interface through Stub.asInterface, which returns the local object
 * for an in-process binder and otherwise a Proxy. Each Proxy method writes the descriptor token
 * and its arguments into a Parcel, calls transact with a fixed code, and rethrows any exception
 * carried in the reply. On the service side, Stub.onTransact checks the token, reads the same
 * arguments in the same order, calls the abstract method and writes the reply. Codes and argument
 * order must match exactly on both sides.
 */
package com.prilaren.cvc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVoiceCommanderService extends IInterface
{
    /**
     * Abstract service-side base: a subclass implements the eight methods, and onTransact decodes
     * incoming calls into them.
     */
    public static abstract class Stub extends Binder
        implements IVoiceCommanderService
    {
        private static class Proxy
            implements IVoiceCommanderService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public void destroy()
                throws RemoteException
            {
                // Both parcels come from the shared pool and are recycled in finally even when
                // transact or readException throws; the reply is recycled first, then the request.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    // The token must come first, because enforceInterface in onTransact reads it
                    // before any argument; a mismatched descriptor makes the service reject the
                    // call.
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    // readException rethrows an exception the service wrote into the reply, so a
                    // failure in the service surfaces here instead of being lost.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void findContact(int i)
                throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int is the only argument and sits right after the token; the
                    // TRANSACTION_findContact case in onTransact reads it back with readInt at the
                    // same position.
                    data.writeInt(i);
                    mRemote.transact(TRANSACTION_findContact, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean getActivityState()
                throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // getActivityState sends no arguments; the result comes back as an int written
                    // after the no-exception marker.
                    mRemote.transact(TRANSACTION_getActivityState, data, reply, 0);
                    reply.readException();
                    // Any non-zero value counts as true, which matches onTransact writing 1 or 0;
                    // readException must run first because the status precedes the int in the
                    // reply.
                    return reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void selectContact(int i)
                throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    mRemote.transact(TRANSACTION_selectContact, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void selectPhoneNumber(int i)
                throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    mRemote.transact(TRANSACTION_selectPhoneNumber, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setActivityState(boolean flag)
                throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as ints: true becomes 1 and false 0, and the receiving side
                    // treats any non-zero int as true.
                    data.writeInt(flag ? 1 : 0);
                    mRemote.transact(TRANSACTION_setActivityState, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void start(boolean flag)
                throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag ? 1 : 0);
                    mRemote.transact(TRANSACTION_start, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stop(boolean flag)
                throws RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag ? 1 : 0);
                    // TRANSACTION_stop must differ from TRANSACTION_start even though both send one
                    // boolean, since the code alone tells onTransact which method to run.
                    mRemote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Binder of the remote service, set once in the constructor and returned by asBinder
             * so the proxy can be passed back across IPC.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }


        /**
         * Returns null for a null binder. If a Stub in this process created the binder,
         * queryLocalInterface finds it and that object is returned, so calls run directly without
         * parcels; otherwise a new Proxy wraps the binder, for example one received from a service
         * in another process.
         */
        public static IVoiceCommanderService asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin != null && (iin instanceof IVoiceCommanderService))
                return (IVoiceCommanderService)iin;
            else
                return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Dispatches by transaction code: each case checks the token, reads arguments in the order
         * the Proxy wrote them, calls the implementation, then writes the no-exception marker
         * before any result. Returning true marks the call as handled; unknown codes go to
         * Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            case TRANSACTION_setActivityState:
                data.enforceInterface(DESCRIPTOR);
                setActivityState(data.readInt() != 0);
                reply.writeNoException();
                return true;
            case TRANSACTION_getActivityState:
                data.enforceInterface(DESCRIPTOR);
                boolean flag = getActivityState();
                // The status marker goes before the result int, matching the Proxy, which calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(flag ? 1 : 0);
                return true;
            case TRANSACTION_start:
                data.enforceInterface(DESCRIPTOR);
                start(data.readInt() != 0);
                reply.writeNoException();
                return true;
            case TRANSACTION_stop:
                data.enforceInterface(DESCRIPTOR);
                stop(data.readInt() != 0);
                reply.writeNoException();
                return true;
            case TRANSACTION_destroy:
                data.enforceInterface(DESCRIPTOR);
                destroy();
                reply.writeNoException();
                return true;
            case TRANSACTION_selectContact:
                data.enforceInterface(DESCRIPTOR);
                selectContact(data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_selectPhoneNumber:
                data.enforceInterface(DESCRIPTOR);
                selectPhoneNumber(data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_findContact:
                data.enforceInterface(DESCRIPTOR);
                findContact(data.readInt());
                reply.writeNoException();
                return true;
            case INTERFACE_TRANSACTION:
                // Interface descriptor query
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Token written by the Proxy and checked by onTransact.
         */
        private static final String DESCRIPTOR = "com.prilaren.cvc.IVoiceCommanderService";
        /**
         * Codes shared by Proxy and onTransact; changing one means changing both sides, and each
         * code from 1 to 8 must stay unique.
         */
        static final int TRANSACTION_destroy = 5;
        static final int TRANSACTION_findContact = 8;
        static final int TRANSACTION_getActivityState = 2;
        static final int TRANSACTION_selectContact = 6;
        static final int TRANSACTION_selectPhoneNumber = 7;
        static final int TRANSACTION_setActivityState = 1;
        static final int TRANSACTION_start = 3;
        static final int TRANSACTION_stop = 4;

        public Stub()
        {
            // attachInterface ties this object to the descriptor, so asInterface on this binder
            // within the same process returns it instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }
    }


    /**
     * Each call can throw RemoteException when it goes through a Proxy, for example if the service
     * process has died; in-process calls go straight to the implementation.
     */
    public abstract void destroy()
        throws RemoteException;

    public abstract void findContact(int i)
        throws RemoteException;

    public abstract boolean getActivityState()
        throws RemoteException;

    public abstract void selectContact(int i)
        throws RemoteException;

    public abstract void selectPhoneNumber(int i)
        throws RemoteException;

    public abstract void setActivityState(boolean flag)
        throws RemoteException;

    public abstract void start(boolean flag)
        throws RemoteException;

    public abstract void stop(boolean flag)
        throws RemoteException;
}
