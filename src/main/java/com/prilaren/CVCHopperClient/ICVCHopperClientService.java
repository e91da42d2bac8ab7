/*
 * Defines a binder interface with two boolean calls, connectServer and sendMessage, plus the Stub
 * a service extends and the Proxy a client gets from asInterface. The Proxy writes the interface
 * token and the arguments into a Parcel and sends them under a fixed transaction code. onTransact
 * checks the token, reads the arguments back in the same order, calls the implementation, and
 * replies with a no-exception marker followed by the result as an int. Argument order and types
 * must be changed on both sides together.
 */
package com.prilaren.CVCHopperClient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICVCHopperClientService extends IInterface
{
    public static abstract class Stub extends Binder implements ICVCHopperClientService
    {
    	private static final String DESCRIPTOR = "com.prilaren.CVCHopperClient.ICVCHopperClientService";
        /**
         * Calls are routed only by these numbers, so Proxy and onTransact must use the same values
         * and the values must stay distinct.
         */
        static final int TRANSACTION_connectServer = 1;
        static final int TRANSACTION_sendMessage = 2;

        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface find this object, so an
            // in-process caller of asInterface gets the stub itself rather than a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICVCHopperClientService asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            // A local object with a matching descriptor is used directly; any other binder, such
            // as one from another process, is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ICVCHopperClientService))
                return (ICVCHopperClientService)iin;
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
	            case TRANSACTION_connectServer:
	            {
	                // A parcel whose leading token differs from DESCRIPTOR is rejected here,
	                // before any argument is read.
	                data.enforceInterface(DESCRIPTOR);
	                // Reads follow the order Proxy.connectServer writes: string, int, int, string.
	                String hostIp = data.readString();
	                int portNumber = data.readInt();
	                int timeout = data.readInt();
	                String packageName = data.readString();
	                boolean flag = connectServer(hostIp, portNumber, timeout, packageName);
	                reply.writeNoException();
	                // The boolean travels as 1 or 0, and Proxy reads any nonzero int back as true.
	                reply.writeInt((flag) ? 1 : 0);
	                return true;
	            }
	
	            case TRANSACTION_sendMessage:
	            {
	                data.enforceInterface(DESCRIPTOR);
	                String nodeId = data.readString();
	                String message = data.readString();
	                boolean flag = sendMessage(nodeId, message);
	                reply.writeNoException();
	                reply.writeInt((flag) ? 1 : 0);
	                return true;
	            }
	
	            // For this code the reply carries only the descriptor string, with no exception
	            // marker in front of it.
	            case INTERFACE_TRANSACTION:
	                reply.writeString(DESCRIPTOR);
	                return true;
            }
            
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICVCHopperClientService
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
            
            public boolean connectServer(String host, int port, int timeout, String need) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag;
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(host);
                    data.writeInt(port);
                    data.writeInt(timeout);
                    data.writeString(need);
                    // Flags 0 makes the call wait for the remote side, so reply is filled when
                    // transact returns.
                    mRemote.transact(TRANSACTION_connectServer, data, reply, 0);
                    // An exception the remote side wrote into the reply is rethrown here instead
                    // of being read as the result.
                    reply.readException();
                    flag = (reply.readInt() != 0);
                    
                }
                finally
                {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                
                return flag;
            }

            public boolean sendMessage(String nodeId, String message) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flag;
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(nodeId);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                    flag = (reply.readInt() != 0);
                    
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                
                return flag;
            }
        }
    }

	boolean connectServer(String host, int port, int timeout, String need) throws RemoteException;
	
	boolean sendMessage(String nodeId, String message) throws RemoteException;
}
