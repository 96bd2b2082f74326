/*
 * Binder interface that carries a result code and an optional Bundle between processes. The stub
 * receives transaction 1, unpacks the code and the Bundle and calls onResult. asInterface returns
 * the object itself when the binder lives in this process, and otherwise wraps the remote binder
 * in a proxy.
 */
package app.ipc2;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    public static abstract class ResultReceiverStub extends Binder implements IResultReceiver {
        private static class ResultReceiverProxy implements IResultReceiver {
            private IBinder remote;

            ResultReceiverProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            // Results are not forwarded through the proxy.
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                throw new UnsupportedOperationException();
            }
        }

        public ResultReceiverStub() {
            // Registers this object under the descriptor, so queryLocalInterface in asInterface
            // finds it for callers in the same process.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * A null binder gives null. A same-process binder registered under the descriptor is
         * returned as is, without a proxy.
         */
        public static IResultReceiver asInterface(IBinder obj) {
            IInterface ifc;
            if (obj == null) {
                return null;
            }
            ifc = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
            if (ifc != null && ifc instanceof IResultReceiver) {
                return (IResultReceiver) ifc;
            }
            return new ResultReceiverProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    // Read order matters: the result code comes first, then an int flag. A nonzero
                    // flag means a Bundle follows in the parcel, and zero gives null.
                    onResult(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Interface descriptor query.
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onResult(int resultCode, Bundle resultData);
}
