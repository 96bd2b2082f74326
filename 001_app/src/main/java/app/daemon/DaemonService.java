/*
 * Defines a Binder interface with three calls to a daemon: register a client, report a timed
 * event, and stop. DaemonStub decodes incoming transactions 1 to 3 and dispatches them to the
 * abstract methods. DaemonProxy writes the same arguments, in the same order, into a Parcel. Every
 * proxy call is sent with flag 1, which is IBinder.FLAG_ONEWAY, so no reply is read. asInterface
 * returns the local object when the binder lives in this process and wraps it in a proxy
 * otherwise.
 */
package app.daemon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DaemonService extends IInterface {
    void registerClient(boolean flag, int pid, IBinder clientBinder) throws RemoteException;

    void reportEvent(long time, String evt) throws RemoteException;

    void stopDaemon() throws RemoteException;

    public static abstract class DaemonStub extends Binder implements DaemonService {
        /**
         * The token written by the proxy and checked by the stub; both sides must use exactly this
         * string.
         */
        private static final String DESCRIPTOR = "com.dorsazo.player.IDeamonService";
        /**
         * Only stopDaemon has a named code; codes 1 and 2 are written as literals in both stub and
         * proxy.
         */
        static final int TRANSACTION_stopDaemon = 3;

        public DaemonStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DaemonService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof DaemonService)) {
                return new DaemonProxy(obj);
            }
            return (DaemonService) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This is the range from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION, so only user
            // calls must carry the interface token. INTERFACE_TRANSACTION lies outside the range
            // and is not checked.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    // Reads an int, an int and a binder, the order the proxy writes them in; a
                    // nonzero first int means true. Nothing is written to reply because the calls
                    // are one-way.
                    registerClient(data.readInt() != 0, data.readInt(), data.readStrongBinder());
                    return true;
                case 2:
                    reportEvent(data.readLong(), data.readString());
                    return true;
                case 3:
                    stopDaemon();
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class DaemonProxy implements DaemonService {
            private IBinder mRemote;

            DaemonProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // app.daemon.DaemonService
            public void registerClient(boolean enable, int processId, IBinder clientBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DaemonStub.DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    _data.writeInt(processId);
                    _data.writeStrongBinder(clientBinder);
                    // One-way: transact returns without waiting, and reply is null. The caller
                    // does not see exceptions thrown by the remote implementation.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // app.daemon.DaemonService
            public void reportEvent(long time, String evt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DaemonStub.DESCRIPTOR);
                    // Written in the order the stub reads them: the time, then the error text.
                    _data.writeLong(time);
                    _data.writeString(evt);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // app.daemon.DaemonService
            public void stopDaemon() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DaemonStub.DESCRIPTOR);
                    this.mRemote.transact(DaemonStub.TRANSACTION_stopDaemon, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
