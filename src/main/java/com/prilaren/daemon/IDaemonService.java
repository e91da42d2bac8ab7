/*
 * Exposes one cross-process query, isBusy, over a binder. A service subclasses Stub and implements
 * isBusy. Clients call asInterface and get back either that same object or a Proxy that packs the
 * call into Parcels.
 */
package com.prilaren.daemon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDaemonService extends IInterface {

	boolean isBusy() throws RemoteException;

	public static abstract class Stub extends Binder implements IDaemonService  {

		private static final String DESCRIPTOR = "com.prilaren.daemon.IDaemonService";
		static final int TRANSACTION_isBusy = (FIRST_CALL_TRANSACTION + 0);
		
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder. When the binder lives in this process it returns the
		 * local object, so no marshalling happens; otherwise it wraps the binder in a new Proxy.
		 */
		public static IDaemonService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDaemonService) {
				return (IDaemonService) iin;
			}
			return new Proxy(obj);
		}
		

		public IBinder asBinder() {
			return this;
		}
		
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isBusy:
				// Rejects a caller whose interface token does not match DESCRIPTOR. The boolean
				// reply travels as an int, 1 for true and 0 for false.
				data.enforceInterface(DESCRIPTOR);
				boolean result = isBusy();
				reply.writeNoException();
				reply.writeInt((result ? 1 : 0));
				return true;
			}

			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IDaemonService {
			
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}			

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			public boolean isBusy() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isBusy, _data, _reply, 0);
					// Rethrows any exception the remote side recorded, before the result is read;
					// the finally block still recycles both Parcels.
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		
		
		}
	
	
	}

}
