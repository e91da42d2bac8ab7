/*
 * Stand-in for the music player some phones ship in place of the stock
 * one (package com.htc.music): the Binder interface of its playback service, with only the
 * calls the app's MscAgent makes. The descriptor is the interface's own name,
 * "com.htc.music.IMediaPlaybackService"; the transaction codes are this stand-in's own, shared
 * by its Proxy and Stub.
 * Track and album ids travel as ints here; setAlbumQueue gives the albums of the opened tracks.
 */
package com.htc.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Lets a caller drive a playback service through one interface, whether that service lives in the
 * same process or behind a Binder. Stub.asInterface hands back the local object when
 * queryLocalInterface finds one registered under the descriptor, and otherwise wraps the binder in
 * a Proxy. Each Proxy call writes the interface token and then its arguments into one Parcel,
 * sends it with its transaction code, and reads a possible exception before any result.
 * Stub.onTransact checks the token, reads the arguments in that same order, calls the matching
 * method and writes the reply in the order the Proxy reads it back.
 */
public interface IMediaPlaybackService extends IInterface
{
    public static abstract class Stub extends Binder
        implements IMediaPlaybackService
    {
        private static class Proxy
            implements IMediaPlaybackService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.htc.music.IMediaPlaybackService";
            }

            public boolean isPlaying()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    mRemote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readInt() != 0;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void play()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void pause()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    mRemote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void stop()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    mRemote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void next()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    mRemote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void prev()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    mRemote.transact(6, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public long seek(long pos)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    parcel.writeLong(pos);
                    mRemote.transact(7, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readLong();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public int getQueuePosition()
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    mRemote.transact(8, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readInt();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void open(int[] list, int position)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    parcel.writeIntArray(list);
                    parcel.writeInt(position);
                    mRemote.transact(9, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void enqueue(int[] list, int action)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    parcel.writeIntArray(list);
                    parcel.writeInt(action);
                    mRemote.transact(10, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public int removeTracks(int first, int last)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    parcel.writeInt(first);
                    parcel.writeInt(last);
                    mRemote.transact(11, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readInt();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setAlbumQueue(int[] albumIds)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.htc.music.IMediaPlaybackService");
                    parcel.writeIntArray(albumIds);
                    mRemote.transact(12, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }


        public static IMediaPlaybackService asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            android.os.IInterface iinterface = ibinder.queryLocalInterface("com.htc.music.IMediaPlaybackService");
            if(iinterface != null && (iinterface instanceof IMediaPlaybackService))
                return (IMediaPlaybackService)iinterface;
            else
                return new Proxy(ibinder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            switch(i)
            {
            case 1:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                boolean result1 = isPlaying();
                parcel1.writeNoException();
                parcel1.writeInt(result1 ? 1 : 0);
                return true;
            case 2:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                play();
                parcel1.writeNoException();
                return true;
            case 3:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                pause();
                parcel1.writeNoException();
                return true;
            case 4:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                stop();
                parcel1.writeNoException();
                return true;
            case 5:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                next();
                parcel1.writeNoException();
                return true;
            case 6:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                prev();
                parcel1.writeNoException();
                return true;
            case 7:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                long result7 = seek(parcel.readLong());
                parcel1.writeNoException();
                parcel1.writeLong(result7);
                return true;
            case 8:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                int result8 = getQueuePosition();
                parcel1.writeNoException();
                parcel1.writeInt(result8);
                return true;
            case 9:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                int[] list9 = parcel.createIntArray();
                int position9 = parcel.readInt();
                open(list9, position9);
                parcel1.writeNoException();
                return true;
            case 10:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                int[] list10 = parcel.createIntArray();
                int action10 = parcel.readInt();
                enqueue(list10, action10);
                parcel1.writeNoException();
                return true;
            case 11:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                int first11 = parcel.readInt();
                int last11 = parcel.readInt();
                int result11 = removeTracks(first11, last11);
                parcel1.writeNoException();
                parcel1.writeInt(result11);
                return true;
            case 12:
                parcel.enforceInterface("com.htc.music.IMediaPlaybackService");
                setAlbumQueue(parcel.createIntArray());
                parcel1.writeNoException();
                return true;
            case 1598968902:
                parcel1.writeString("com.htc.music.IMediaPlaybackService");
                return true;
            default:
                return super.onTransact(i, parcel, parcel1, j);
            }
        }

        private static final String DESCRIPTOR = "com.htc.music.IMediaPlaybackService";
        static final int TRANSACTION_isPlaying = 1;
        static final int TRANSACTION_play = 2;
        static final int TRANSACTION_pause = 3;
        static final int TRANSACTION_stop = 4;
        static final int TRANSACTION_next = 5;
        static final int TRANSACTION_prev = 6;
        static final int TRANSACTION_seek = 7;
        static final int TRANSACTION_getQueuePosition = 8;
        static final int TRANSACTION_open = 9;
        static final int TRANSACTION_enqueue = 10;
        static final int TRANSACTION_removeTracks = 11;
        static final int TRANSACTION_setAlbumQueue = 12;

        public Stub()
        {
            attachInterface(this, "com.htc.music.IMediaPlaybackService");
        }
    }


    public abstract boolean isPlaying()
        throws RemoteException;

    public abstract void play()
        throws RemoteException;

    public abstract void pause()
        throws RemoteException;

    public abstract void stop()
        throws RemoteException;

    public abstract void next()
        throws RemoteException;

    public abstract void prev()
        throws RemoteException;

    public abstract long seek(long pos)
        throws RemoteException;

    public abstract int getQueuePosition()
        throws RemoteException;

    public abstract void open(int[] list, int position)
        throws RemoteException;

    public abstract void enqueue(int[] list, int action)
        throws RemoteException;

    public abstract int removeTracks(int first, int last)
        throws RemoteException;

    public abstract void setAlbumQueue(int[] albumIds)
        throws RemoteException;
}
