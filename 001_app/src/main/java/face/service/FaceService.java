/*
 * Binder interface of the remote face service, with client-side marshalling. FaceClient obtains an
 * instance through asInterface, then uses it to register listener stubs and to switch
 * identification on or off. Every proxy call writes the interface token and its arguments, then
 * sends a one-way transaction with a method-specific code. If the transaction returns false and a
 * default implementation is set, the call is repeated on that implementation. The transaction
 * codes and the argument order must match the service's own numbering.
 */
package face.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FaceService extends IInterface {

    public void registerModuleListener(ModuleListener listener) throws RemoteException;

    public void registerCameraListener(CameraListener cameraListener, int version) throws RemoteException;

    public void registerIdentifyListener(IdentifyListener listener, int version) throws RemoteException;

    void enableIdentify() throws RemoteException;

    void disableIdentify() throws RemoteException;


    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class FaceServiceStub extends Binder implements FaceService {

        /**
         * A null binder gives null. A binder in the same process that already implements
         * FaceService is returned as is, skipping marshalling. Any other binder is wrapped in a
         * proxy.
         */
        public static FaceService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The token must equal the one each proxy method writes.
            IInterface localInterface = iBinder.queryLocalInterface("com.dorsazo.face.client.IFaceService");
            if (localInterface != null && localInterface instanceof FaceService) {
                return (FaceService) localInterface;
            }
            return new FaceServiceProxy(iBinder);
        }

        public static FaceService getDefaultImpl() {
            return FaceServiceProxy.defaultImpl;
        }

        /**
         * Client-side proxy. Each method borrows a Parcel and recycles it in finally, so it is
         * released even if transact throws RemoteException.
         */
        private static class FaceServiceProxy implements FaceService {
            /**
             * Fallback used only when transact reports failure.
             */
            public static FaceService defaultImpl;
            private IBinder remote;

            FaceServiceProxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public void registerModuleListener(ModuleListener moduleListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.face.client.IFaceService");
                    // A null listener is sent as a null binder, so the service receives no
                    // callback object.
                    data.writeStrongBinder(moduleListener != null ? moduleListener.asBinder() : null);
                    // One-way with a null reply Parcel: the call returns without waiting for the
                    // service and gets no result or exception back. Code 1 must match the
                    // service's registerModuleListener.
                    if (remote.transact(1, data, null, IBinder.FLAG_ONEWAY) || FaceServiceStub.getDefaultImpl() == null) {
                        return;
                    }
                    FaceServiceStub.getDefaultImpl().registerModuleListener(moduleListener);
                } finally {
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void enableIdentify() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.face.client.IFaceService");
                    // Code 7 is enableIdentify. The call carries only the token.
                    if (remote.transact(7, data, null, IBinder.FLAG_ONEWAY) || FaceServiceStub.getDefaultImpl() == null) {
                        return;
                    }
                    FaceServiceStub.getDefaultImpl().enableIdentify();
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerCameraListener(CameraListener cameraListener, int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.face.client.IFaceService");
                    data.writeStrongBinder(cameraListener != null ? cameraListener.asBinder() : null);
                    // The version is written after the binder, and the service must read the two
                    // in that order.
                    data.writeInt(version);
                    // Code 15 is registerCameraListener.
                    if (remote.transact(15, data, null, IBinder.FLAG_ONEWAY) || FaceServiceStub.getDefaultImpl() == null) {
                        return;
                    }
                    FaceServiceStub.getDefaultImpl().registerCameraListener(cameraListener, version);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerIdentifyListener(IdentifyListener listener, int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.face.client.IFaceService");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeInt(version);
                    // Code 11 is registerIdentifyListener, with the same binder-then-int layout as
                    // the camera registration.
                    if (remote.transact(11, data, null, IBinder.FLAG_ONEWAY) || FaceServiceStub.getDefaultImpl() == null) {
                        return;
                    }
                    FaceServiceStub.getDefaultImpl().registerIdentifyListener(listener, version);
                } finally {
                    data.recycle();
                }
            }


            @Override
            public void disableIdentify() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.face.client.IFaceService");
                    // Code 8 is disableIdentify. It carries only the token, like code 7.
                    if (remote.transact(8, data, null, IBinder.FLAG_ONEWAY) || FaceServiceStub.getDefaultImpl() == null) {
                        return;
                    }
                    FaceServiceStub.getDefaultImpl().disableIdentify();
                } finally {
                    data.recycle();
                }
            }

        }
    }
}
