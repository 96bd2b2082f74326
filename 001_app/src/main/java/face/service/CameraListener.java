/*
 * Binder callback through which the face service reports that the camera was closed.
 * CameraListenerStub is the receiving end. It takes transaction 1, checks the interface token, and
 * then calls onCameraClosed, which FaceClient implements.
 */
package face.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CameraListener extends IInterface {

    public void onCameraClosed();

    public static abstract class CameraListenerStub extends Binder implements CameraListener {
        /**
         * Interface token. The service must write this exact string, or enforceInterface rejects
         * the call.
         */
        private static final String DESCRIPTOR = "com.dorsazo.face.client.ICameraImpl";
        static final int TRANSACTION_onCameraClosed = 1;

        // 将自己(即CameraListener)attach到IInterface中
        public CameraListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Code 1 carries no arguments. The token is checked and the callback runs.
                case TRANSACTION_onCameraClosed:
                    data.enforceInterface(DESCRIPTOR);
                    this.onCameraClosed();
                    return true;
                // Answers descriptor queries so the remote side can see which interface this
                // binder implements.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
