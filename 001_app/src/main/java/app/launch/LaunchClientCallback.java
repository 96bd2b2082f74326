/*
 * Interface through which the launch service calls back into this process, with a Binder stub that
 * unmarshals each incoming transaction and calls the matching method. Code 1 carries an optional
 * Bundle for onParamsReceived, code 2 runs fireKeyBack and writes no reply, code 3 returns
 * getLastSyncTime as a long, and the interface query answers with the descriptor; other codes go
 * to Binder's default handling.
 */
package app.launch;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LaunchClientCallback extends IInterface {
    void fireKeyBack();

    long getLastSyncTime();

    void onParamsReceived(Bundle extras);

    abstract class LaunchClientStub extends Binder implements LaunchClientCallback {
        public LaunchClientStub() {
            // Attaching the descriptor lets queryLocalInterface return this object directly to a
            // caller in the same process.
            attachInterface(this, "com.dorsazo.launch.ipc.ILaunchClient");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.dorsazo.launch.ipc.ILaunchClient";
            if (code != 1) {
                if (code != 2) {
                    if (code != IBinder.INTERFACE_TRANSACTION) {
                        if (code != 3) {
                            return super.onTransact(code, data, reply, flags);
                        } else {
                            data.enforceInterface(descriptor);
                            long _result = getLastSyncTime();
                            reply.writeNoException();
                            reply.writeLong(_result);
                            return true;
                        }
                    } else {
                        reply.writeString(descriptor);
                        return true;
                    }
                } else {
                    data.enforceInterface(descriptor);
                    fireKeyBack();
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                // A leading int of 0 means no Bundle was written, and null is passed on.
                onParamsReceived((data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            }
        }
    }
}
