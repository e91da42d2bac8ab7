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
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    // The token must come first, because enforceInterface in onTransact reads it
                    // before any argument; a mismatched descriptor makes the service reject the
                    // call.
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, parcel, parcel1, 0);
                    // readException rethrows an exception the service wrote into the reply, so a
                    // failure in the service surfaces here instead of being lost.
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void findContact(int i)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The int is the only argument and sits right after the token; the
                    // TRANSACTION_findContact case in onTransact reads it back with readInt at the
                    // same position.
                    parcel.writeInt(i);
                    mRemote.transact(TRANSACTION_findContact, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public boolean getActivityState()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    boolean flag;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // getActivityState sends no arguments; the result comes back as an int written
                    // after the no-exception marker.
                    mRemote.transact(TRANSACTION_getActivityState, parcel, parcel1, 0);
                    parcel1.readException();
                    // Any non-zero value counts as true, which matches onTransact writing 1 or 0;
                    // readException must run first because the status precedes the int in the
                    // reply.
                    flag = parcel1.readInt() != 0;
                    return flag;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void selectContact(int i)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(i);
                    mRemote.transact(TRANSACTION_selectContact, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void selectPhoneNumber(int i)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(i);
                    mRemote.transact(TRANSACTION_selectPhoneNumber, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setActivityState(boolean flag)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as ints: true becomes 1 and false 0, and the receiving side
                    // treats any non-zero int as true.
                    int i = 0;
                    if(flag)
                        i = 1;
                    parcel.writeInt(i);
                    mRemote.transact(TRANSACTION_setActivityState, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void start(boolean flag)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    int i = 0;
                    if(flag)
                        i = 1;
                    parcel.writeInt(i);
                    mRemote.transact(TRANSACTION_start, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void stop(boolean flag)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    int i = 0;
                    if(flag)
                        i = 1;
                    parcel.writeInt(i);
                    // TRANSACTION_stop must differ from TRANSACTION_start even though both send one
                    // boolean, since the code alone tells onTransact which method to run.
                    mRemote.transact(TRANSACTION_stop, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Binder of the remote service, set once in the constructor and returned by asBinder
             * so the proxy can be passed back across IPC.
             */
            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }


        /**
         * Returns null for a null binder. If a Stub in this process created the binder,
         * queryLocalInterface finds it and that object is returned, so calls run directly without
         * parcels; otherwise a new Proxy wraps the binder, for example one received from a service
         * in another process.
         */
        public static IVoiceCommanderService asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            android.os.IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if(iinterface != null && (iinterface instanceof IVoiceCommanderService))
                return (IVoiceCommanderService)iinterface;
            else
                return new Proxy(ibinder);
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
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            switch(i)
            {
            case TRANSACTION_setActivityState:
                parcel.enforceInterface(DESCRIPTOR);
                boolean flag;
                if(parcel.readInt() != 0)
                    flag = true;
                else
                    flag = false;
                setActivityState(flag);
                parcel1.writeNoException();
                return true;
            case TRANSACTION_getActivityState:
                parcel.enforceInterface(DESCRIPTOR);
                boolean flag1 = getActivityState();
                // The status marker goes before the result int, matching the Proxy, which calls
                // readException before readInt.
                parcel1.writeNoException();
                int k;
                if(flag1)
                    k = 1;
                else
                    k = 0;
                parcel1.writeInt(k);
                return true;
            case TRANSACTION_start:
                parcel.enforceInterface(DESCRIPTOR);
                boolean flag2;
                if(parcel.readInt() != 0)
                    flag2 = true;
                else
                    flag2 = false;
                start(flag2);
                parcel1.writeNoException();
                return true;
            case TRANSACTION_stop:
                parcel.enforceInterface(DESCRIPTOR);
                boolean flag3;
                if(parcel.readInt() != 0)
                    flag3 = true;
                else
                    flag3 = false;
                stop(flag3);
                parcel1.writeNoException();
                return true;
            case TRANSACTION_destroy:
                parcel.enforceInterface(DESCRIPTOR);
                destroy();
                parcel1.writeNoException();
                return true;
            case TRANSACTION_selectContact:
                parcel.enforceInterface(DESCRIPTOR);
                selectContact(parcel.readInt());
                parcel1.writeNoException();
                return true;
            case TRANSACTION_selectPhoneNumber:
                parcel.enforceInterface(DESCRIPTOR);
                selectPhoneNumber(parcel.readInt());
                parcel1.writeNoException();
                return true;
            case TRANSACTION_findContact:
                parcel.enforceInterface(DESCRIPTOR);
                findContact(parcel.readInt());
                parcel1.writeNoException();
                return true;
            case INTERFACE_TRANSACTION:
                // Interface descriptor query
                parcel1.writeString(DESCRIPTOR);
                return true;
            default:
                return super.onTransact(i, parcel, parcel1, j);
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
