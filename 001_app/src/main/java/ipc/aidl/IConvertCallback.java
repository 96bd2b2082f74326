/*
 * Receives results from another process over Binder. A concrete subclass of Stub implements
 * onConvertResult, and onTransact turns transaction code 1 into that call, passing the one string
 * read from the incoming parcel. The stub registers itself under its descriptor string when
 * constructed, so a same-process lookup with that descriptor finds it directly.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConvertCallback extends IInterface {
    void onConvertResult(String callback);

    public static abstract class Stub extends Binder implements IConvertCallback {
        public Stub() {
            attachInterface(this, "sample.dev.player_normal.IConvertCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user call codes carry the descriptor token. Checking it here also moves the
            // read position past the token, so the string read below starts at the argument.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("sample.dev.player_normal.IConvertCallback");
            }
            switch (code) {
                case 1: {
                    this.onConvertResult(data.readString());
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("sample.dev.player_normal.IConvertCallback");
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
    }
}
