/*
 * Older Binder callback from the face service, registered by FaceClient when the service version
 * is below 100100000. ModuleListenerStub maps code 1 to a status int, code 2 to a notice string,
 * and code 3 to a feature followed by an int and a string.
 */
package face.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.face.client.data.FaceFeature;

public interface ModuleListener extends IInterface  {

    public void onFeature(FaceFeature feature, int error, String traceId);

    public void onStatus(int state);

    public void onNotice(String traceId);

    public static abstract class ModuleListenerStub extends Binder implements ModuleListener {
        public ModuleListenerStub() {
            // The service must send this token, otherwise enforceInterface rejects the call.
            this.attachInterface(this, "com.dorsazo.face.client.IModuleListener");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.dorsazo.face.client.IModuleListener");
                    this.onStatus(data.readInt());
                    return true;
                case 2:
                    data.enforceInterface("com.dorsazo.face.client.IModuleListener");
                    this.onNotice(data.readString());
                    return true;
                case 3:
                    data.enforceInterface("com.dorsazo.face.client.IModuleListener");
                    FaceFeature feature = null;

                    // A flag of 0 means no feature was sent, and feature stays null.
                    if (data.readInt() != 0) {
                        feature = FaceFeature.CREATOR.createFromParcel(data);
                    }

                    // The int is read before the string, in the order the sender writes them after
                    // the feature.
                    this.onFeature(feature, data.readInt(), data.readString());
                    return true;
                // Answers descriptor queries with the same token.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.dorsazo.face.client.IModuleListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
