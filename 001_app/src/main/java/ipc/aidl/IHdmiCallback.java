/*
 * Binder callback that carries one int status. The receiving side subclasses Stub and gets
 * onHdmiStatus from transaction code 1. The sending side calls asInterface on a received IBinder
 * and gets either the local stub itself or a Proxy2 that packs the descriptor token and the int
 * into a parcel. Both sides must agree on the descriptor string and on code 1 for a call to reach
 * onHdmiStatus.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHdmiCallback extends IInterface {
    void onHdmiStatus(int status) throws RemoteException;

    public static abstract class Stub extends Binder implements IHdmiCallback {
        public Stub() {
            attachInterface(this, "sample.dev.player_normal.IHdmiCallback");
        }

        /**
         * Returns null for a null binder. Returns the local object when the binder lives in this
         * process and implements this interface. Otherwise it builds a new Proxy2 around the
         * binder, a fresh one on every call.
         */
        public static IHdmiCallback asInterface(IBinder binder) {
            if (null == binder)
                return null;
            IInterface iface = binder.queryLocalInterface("sample.dev.player_normal.IHdmiCallback");
            if (iface != null && iface instanceof IHdmiCallback) {
                return (IHdmiCallback) iface;
            }
            return new Proxy2(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("sample.dev.player_normal.IHdmiCallback");
            }
            switch (code) {
                case 1: {
                    this.onHdmiStatus(data.readInt());
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("sample.dev.player_normal.IHdmiCallback");
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side implementation that forwards each call through the remote binder instead of
         * running it locally.
         */
        private static class Proxy2 implements IHdmiCallback {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onHdmiStatus(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("sample.dev.player_normal.IHdmiCallback");
                    data.writeInt(status);
                    // Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without waiting and no
                    // reply parcel is needed; failures inside the receiver are not reported back
                    // here.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    // The request parcel comes from the pool, so it is recycled even when writing
                    // or transact throws.
                    data.recycle();
                }
            }
        }
    }
}
