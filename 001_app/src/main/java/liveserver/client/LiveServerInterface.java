/*
 * Client-side Binder contract for the live server with a single call, registerCallback.
 * ServerStub.asInterface gives back the local implementation when the server object lives in this
 * process, else a ServerProxy. The proxy marshals the callback binder and an int into a parcel and
 * sends it as transaction 1, falling back to a static default implementation when transact reports
 * failure.
 */
package liveserver.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LiveServerInterface extends IInterface {
    void registerCallback(LiveServerCallback callback, int flags)
            throws RemoteException;

    abstract class ServerStub extends Binder implements LiveServerInterface {

        public static LiveServerInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.dorsazo.liveserveraidl.LiveServerAidlInterface");
            // A local object that implements this interface is used directly. Any other binder is
            // wrapped in a proxy that goes through transact.
            return (iin != null && iin instanceof LiveServerInterface) ? ((LiveServerInterface)iin) : new ServerProxy(obj);
        }

        public static LiveServerInterface getDefaultImpl() {
            return ServerProxy.defaultImpl;
        }

        private static class ServerProxy implements LiveServerInterface {
            private IBinder remote;
            /**
             * A static fallback used only when transact returns false.
             */
            public static LiveServerInterface defaultImpl;
            ServerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerCallback(LiveServerCallback callback, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The server checks this token before it reads the arguments, so it must match
                    // the server's descriptor.
                    data.writeInterfaceToken("com.dorsazo.liveserveraidl.LiveServerAidlInterface");
                    // A null callback goes across as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(type);
                    // Flags 0 makes this a blocking call that waits for the server's reply.
                    boolean sent = this.remote.transact(1, data, reply, 0);
                    if (!sent && ServerStub.getDefaultImpl() != null) {
                        ServerStub.getDefaultImpl().registerCallback(callback, type);
                        return;
                    }
                    // Rethrows, on this side, any exception the server wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
