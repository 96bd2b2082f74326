/*
 * Defines the Binder interface that clients use to talk to the service. A client first asks
 * nextClientId for an id (code 3, with a reply). It then registers an IIpcCallback under that id
 * (code 1, one-way) and sends closures with invoke (code 2, one-way). Stub.onTransact decodes each
 * code in the same field order that Proxy writes it and dispatches to the abstract methods.
 * Answers come back through the registered callback, not through a reply parcel.
 */
package ashy.earl.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

public interface IIpcService extends IInterface {

    static abstract class Stub extends Binder implements IIpcService {

        public Stub() {
            attachInterface(this, "ashy.earl.ipc.IIpcService");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each user call code in this range must begin with the token that Proxy writes.
            // INTERFACE_TRANSACTION lies above the range, so it skips the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("ashy.earl.ipc.IIpcService");
            }
            // A descriptor query from the framework is answered with the interface name.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        // Fields are read in the order Proxy.registerClient writes them: the int
                        // id first, then the binder.
                        registerClient(data.readInt(), IIpcCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    case 2:
                        invoke(data.readInt(), (IpcClosure) ParcelReader.readTypedObject(data, IpcClosure.CREATOR));
                        return true;
                    case 3:
                        int nextRequestId = nextClientId();
                        // The reply is written as no-exception status followed by the id, which is
                        // exactly the order Proxy.nextClientId reads back.
                        reply.writeNoException();
                        reply.writeInt(nextRequestId);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("ashy.earl.ipc.IIpcService");
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        public static IIpcService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("ashy.earl.ipc.IIpcService");
            // Within the same process, the Stub itself is returned, so calls skip parceling
            // entirely.
            if (queryLocalInterface instanceof IIpcService) {
                return (IIpcService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Client side: registerClient and invoke are one-way (the service writes no reply),
         * nextClientId waits for the id.
         */
        private static class Proxy implements IIpcService {
            private final IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * The call waits for the reply. It returns -1 when the transaction fails;
             * ServiceBinder hands out ids starting at 1, so -1 never matches a real id.
             */
            public int nextClientId() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.ipc.IIpcService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } catch (RemoteException e) {
                    return -1;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Failures are only logged and not rethrown, so the caller cannot tell whether the
             * closure arrived.
             */
            public void invoke(int clientId, IpcClosure ipcClosure) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.ipc.IIpcService");
                    data.writeInt(clientId);
                    ParcelWriter.writeTypedObject(data, ipcClosure, 0);
                    this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    Log.w("IPC", "invoke failed: " + e);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Unlike invoke, this method passes a RemoteException on to the caller. A null
             * callback is sent as a null binder.
             */
            public void registerClient(int clientId, IIpcCallback iIpcCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.ipc.IIpcService");
                    data.writeInt(clientId);
                    data.writeStrongBinder(iIpcCallback == null ? null : iIpcCallback.asBinder());
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    int nextClientId();

    void invoke(int clientId, IpcClosure ipcClosure);

    void registerClient(int clientId, IIpcCallback iIpcCallback) throws RemoteException;
}
