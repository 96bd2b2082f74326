/*
 * Defines the one-method callback the live server uses to report an int status. CallbackStub is
 * the receiving Binder: it unpacks incoming transactions and calls onStatus on itself.
 */
package liveserver.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LiveServerCallback extends IInterface {

    void onStatus(int status);


    public abstract class CallbackStub extends Binder implements LiveServerCallback {

        public CallbackStub() {
            // Attaching itself under this descriptor lets queryLocalInterface return this object
            // within the same process, and the descriptor must match the token senders write.
            this.attachInterface(this, "com.dorsazo.liveserveraidl.LiveServerCallBackAidl");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string used in the
                // constructor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.dorsazo.liveserveraidl.LiveServerCallBackAidl");
                    return true;
                }
                // onStatus
                case 1: {
                    // Throws if the sender's interface token differs, so a parcel meant for
                    // another interface is never read as a status.
                    data.enforceInterface("com.dorsazo.liveserveraidl.LiveServerCallBackAidl");
                    this.onStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes other than 1 are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
