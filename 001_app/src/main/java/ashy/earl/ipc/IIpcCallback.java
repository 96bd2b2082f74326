/*
 * Defines a Binder interface with a single method, send, which carries one IpcClosure to the other
 * process. Stub.asInterface returns the local object when the binder lives in this process and
 * otherwise wraps it in Proxy. Proxy writes the interface token and the closure, then transacts
 * code 1 without waiting for a reply. Stub.onTransact checks that token, reads the closure back
 * and passes it to the subclass's send.
 */
package ashy.earl.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IIpcCallback extends IInterface {

    static abstract class Stub extends Binder implements IIpcCallback {

        private static class Proxy implements IIpcCallback {

            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void send(IpcClosure ipcClosure) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.ipc.IpcCallback");
                    ParcelWriter.writeTypedObject(data, ipcClosure, 0);
                    // Flag 1 is IBinder.FLAG_ONEWAY, so the call returns without waiting, and a
                    // null reply parcel is allowed.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "ashy.earl.ipc.IpcCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("ashy.earl.ipc.IpcCallback");
                // The closure is read with ParcelReader.readTypedObject, which pairs with
                // ParcelWriter.writeTypedObject in Proxy.send; changing the encoding on only one
                // side breaks decoding.
                send((IpcClosure) ParcelReader.readTypedObject(data, IpcClosure.CREATOR));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static IIpcCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("ashy.earl.ipc.IpcCallback");
            // A local object that does not implement IIpcCallback is still wrapped in a Proxy
            // rather than cast.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IIpcCallback)) {
                return new Proxy(iBinder);
            }
            return (IIpcCallback) queryLocalInterface;
        }
    }

    void send(IpcClosure ipcClosure) throws RemoteException;
}
