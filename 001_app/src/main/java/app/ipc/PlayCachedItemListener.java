/*
 * Binder IPC callback that reports caching progress and then a final result for a cached play
 * item. asInterface turns an IBinder into a listener: it returns the local object when the binder
 * can be queried in-process, and otherwise wraps the binder in Proxy. Proxy marshals each call
 * into a Parcel headed by the interface descriptor and sends it one-way, so callers never wait for
 * a reply or read one.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface PlayCachedItemListener extends IInterface {
    void onCacheProgress(int progress) throws android.os.RemoteException;
    void onCacheResult(int error, java.lang.String reason) throws android.os.RemoteException;

    abstract class PlayCachedItemListenerStub extends Binder implements PlayCachedItemListener
    {
        public static PlayCachedItemListener asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.dorsazo.player.client.IPlayCachedItemListener");
            // A local match is returned as it is, so in-process calls skip parceling entirely.
            if (((iin!=null)&&(iin instanceof PlayCachedItemListener))) {
                return ((PlayCachedItemListener)iin);
            }
            return new Proxy(obj);
        }

        private static class Proxy implements PlayCachedItemListener
        {
            private IBinder remote;
            Proxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return remote;
            }
            @Override public void onCacheProgress(int progress) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dorsazo.player.client.IPlayCachedItemListener");
                    _data.writeInt(progress);
                    // Code 1 must match what the receiving stub dispatches for progress; with
                    // FLAG_ONEWAY and a null reply, nothing comes back to this caller.
                    this.remote.transact(1, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // Recycled in finally so the pooled Parcel is returned to the pool even when
                    // transact throws.
                    _data.recycle();
                }
            }
            @Override public void onCacheResult(int error, java.lang.String reason) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dorsazo.player.client.IPlayCachedItemListener");
                    _data.writeInt(error);
                    // error is written before reason, so the receiver must read them in that
                    // order; code 2 selects this method.
                    _data.writeString(reason);
                    this.remote.transact(2, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }
    }
}
