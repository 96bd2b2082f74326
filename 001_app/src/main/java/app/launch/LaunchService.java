/*
 * Client side of the launch service's Binder interface: asInterface wraps a service binder, and
 * the private proxy turns each method into a transaction whose parcel starts with the interface
 * token so the service can check it. The codes are 1 registerClient, 2 sendParams, 3 getNextId, 4
 * registerClientWithFlags and 5 notifyTopActivityChanged. Only getNextId waits for a reply; the
 * other four pass flag 1, IBinder.FLAG_ONEWAY, and return without one. When transact returns false
 * and a default implementation is set, each proxy method repeats the call on that default.
 */
package app.launch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LaunchService extends IInterface {
    void notifyTopActivityChanged(boolean visible) throws RemoteException;

    int getNextId() throws RemoteException;

    void sendParams(int id, JsMessage jsMessage) throws RemoteException;

    void registerClientWithFlags(int id, LaunchClientCallback client, int flags) throws RemoteException;

    void registerClient(int id, LaunchClientCallback client) throws RemoteException;

    public abstract class LaunchServiceStub extends Binder implements LaunchService {
        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements LaunchService, and a new proxy otherwise.
         */
        public static LaunchService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.dorsazo.launch.ipc.ILaunchService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof LaunchService)) {
                return new LaunchServiceProxy(iBinder);
            }
            return (LaunchService) queryLocalInterface;
        }

        public static LaunchService getDefaultImpl() {
            return LaunchServiceProxy.DEFAULT_IMPL;
        }

        private static class LaunchServiceProxy implements LaunchService {
            /**
             * Fallback the proxy methods use only when it is non-null and transact returns false.
             */
            public static LaunchService DEFAULT_IMPL;
            private IBinder remote;

            LaunchServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void notifyTopActivityChanged(boolean visible) throws RemoteException {
                // Parcels come from a pool; the finally block returns them whether or not the call
                // throws.
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchService");
                    // The boolean travels as an int, 1 for true and 0 for false.
                    obtain.writeInt(visible ? 1 : 0);
                    if (this.remote.transact(5, obtain, null, 1) || LaunchServiceStub.getDefaultImpl() == null) {
                    } else {
                        LaunchServiceStub.getDefaultImpl().notifyTopActivityChanged(visible);
                    }
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public int getNextId() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchService");
                    if (this.remote.transact(3, obtain, reply, 0) || LaunchServiceStub.getDefaultImpl() == null) {
                        // readException rethrows any exception the service wrote into the reply
                        // before the id is read.
                        reply.readException();
                        return reply.readInt();
                    }
                    return LaunchServiceStub.getDefaultImpl().getNextId();
                } finally {
                    reply.recycle();
                    obtain.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void sendParams(int id, JsMessage jsMessage) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchService");
                    obtain.writeInt(id);
                    // A presence int comes before the message: 1 followed by the JsMessage's
                    // parcel form, or 0 alone for null, the same convention LaunchClientCallback's
                    // stub reads for its Bundle.
                    if (jsMessage != null) {
                        obtain.writeInt(1);
                        jsMessage.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (this.remote.transact(2, obtain, null, 1) || LaunchServiceStub.getDefaultImpl() == null) {
                    } else {
                        LaunchServiceStub.getDefaultImpl().sendParams(id, jsMessage);
                    }
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void registerClientWithFlags(int id, LaunchClientCallback launchClientCallback, int flags) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchService");
                    obtain.writeInt(id);
                    // The callback is written as a strong binder so the service can keep it and
                    // call back into this process; a null callback writes a null binder.
                    obtain.writeStrongBinder(launchClientCallback != null ? launchClientCallback.asBinder() : null);
                    // Flags come after the binder, so this field order has to match the order the
                    // service reads them in.
                    obtain.writeInt(flags);
                    if (this.remote.transact(4, obtain, null, 1) || LaunchServiceStub.getDefaultImpl() == null) {
                    } else {
                        LaunchServiceStub.getDefaultImpl().registerClientWithFlags(id, launchClientCallback, flags);
                    }
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void registerClient(int id, LaunchClientCallback launchClientCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchService");
                    obtain.writeInt(id);
                    obtain.writeStrongBinder(launchClientCallback != null ? launchClientCallback.asBinder() : null);
                    if (this.remote.transact(1, obtain, null, 1) || LaunchServiceStub.getDefaultImpl() == null) {
                    } else {
                        LaunchServiceStub.getDefaultImpl().registerClient(id, launchClientCallback);
                    }
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
