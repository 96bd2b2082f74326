/*
 * Binder client for a remote call-number service, with a query for calls by uid and a way to
 * register a callback listener. Stub.asInterface turns an IBinder into a CallNumAidl: if the
 * binder lives in this process under the service descriptor, that object is used directly;
 * otherwise a Proxy wraps it. Each Proxy method writes the descriptor token and its arguments into
 * a Parcel, makes a blocking transact call with a fixed transaction code, then rethrows any
 * exception the service reported. Both parcels are recycled whatever the outcome.
 */
package app.callnum.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface CallNumAidl extends IInterface {
    public List queryCalls(String uid) throws RemoteException;
    public void registerListener(CallNumListener listener, int apiVersion) throws RemoteException;


    public static abstract class Stub extends Binder implements CallNumAidl {
        /**
         * A null binder gives null, and a same-process object skips marshalling. Any other binder
         * is wrapped in a new Proxy on every call.
         */
        public static CallNumAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.dorsazo.callnumserver.ICallNumAidlInterface");
            if (iin != null && iin instanceof CallNumAidl) {
                return (CallNumAidl)iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements CallNumAidl {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public List queryCalls(String uid) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List _result;
                try {
                    _data.writeInterfaceToken("com.dorsazo.callnumserver.ICallNumAidlInterface");
                    _data.writeString(uid);
                    // Flags 0 makes this a synchronous call that waits for the reply, and code 3
                    // must match the service's dispatch for queryCalls.
                    mRemote.transact(3, _data, _reply, 0);
                    // Rethrows an exception written by the service before any result is read, so
                    // _result is only read from a successful reply.
                    _reply.readException();
                    // The list elements are rebuilt with the proxy's class loader, so their
                    // classes must be loadable from it.
                    ClassLoader cl = this.getClass().getClassLoader();
                    _result = _reply.readArrayList(cl);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerListener(CallNumListener listener, int apiVersion) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dorsazo.callnumserver.ICallNumAidlInterface");
                    // Sends the listener's binder, so the service can call back into this process
                    // through ListenerStub.onTransact.
                    _data.writeStrongInterface(listener);
                    _data.writeInt(apiVersion);
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }
}
