package com.dorsazo.face.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the face recognition app's service (package com.dorsazo.face, service
 * com.dorsazo.face.app.FaceService), which runs the camera and tells the player what faces it
 * sees. Serves the same binder protocol (com.dorsazo.face.client.IFaceService, all one-way):
 * 1 registerModuleListener, 7 enableIdentify, 8 disableIdentify, 11 registerIdentifyListener,
 * 15 registerCameraListener. What the camera sees is pushed to the registered listeners by the
 * send* methods, with the listeners' codes: identify 1 face number, 2 face count, 3 track,
 * 5 snapshot; module 1 status; camera 1 closed. Parcelables travel as a presence flag and their
 * fields.
 */
public class FaceService extends Service {
    private static final String DESCRIPTOR = "com.dorsazo.face.client.IFaceService";
    private static final String IDENTIFY = "com.dorsazo.face.client.IIdentifyModuleListener";
    private static final String MODULE = "com.dorsazo.face.client.IModuleListener";
    private static final String CAMERA = "com.dorsazo.face.client.ICameraImpl";

    public static final List<IBinder> identifyListeners = new ArrayList<>();
    public static final List<IBinder> moduleListeners = new ArrayList<>();
    public static final List<IBinder> cameraListeners = new ArrayList<>();
    /** Whether identification is switched on (codes 7 and 8). */
    public static boolean identifying;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    moduleListeners.add(data.readStrongBinder());
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    identifying = true;
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    identifying = false;
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    identifyListeners.add(data.readStrongBinder());
                    data.readInt();
                    return true;
                case 15:
                    data.enforceInterface(DESCRIPTOR);
                    cameraListeners.add(data.readStrongBinder());
                    data.readInt();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static void reset() {
        identifyListeners.clear();
        moduleListeners.clear();
        cameraListeners.clear();
        identifying = false;
    }

    public static void sendFaceNum(int num) throws RemoteException {
        sendInt(identifyListeners, IDENTIFY, 1, num);
    }

    public static void sendFaceCount(int count) throws RemoteException {
        sendInt(identifyListeners, IDENTIFY, 2, count);
    }

    /** A tracked face (com.dorsazo.face.client.data.TrackObj). */
    public static void sendTrack(Parcelable track) throws RemoteException {
        sendParcelable(identifyListeners, IDENTIFY, 3, track);
    }

    /** The faces in view (com.dorsazo.face.client.data.FaceSnapshot). */
    public static void sendFaceInfo(Parcelable snapshot) throws RemoteException {
        sendParcelable(identifyListeners, IDENTIFY, 5, snapshot);
    }

    public static void sendModuleStatus(int status) throws RemoteException {
        sendInt(moduleListeners, MODULE, 1, status);
    }

    public static void closeCamera() throws RemoteException {
        for (IBinder l : new ArrayList<>(cameraListeners)) {
            Parcel msg = Parcel.obtain();
            try {
                msg.writeInterfaceToken(CAMERA);
                l.transact(1, msg, null, IBinder.FLAG_ONEWAY);
            } finally {
                msg.recycle();
            }
        }
    }

    private static void sendInt(List<IBinder> to, String descriptor, int code, int value) throws RemoteException {
        for (IBinder l : new ArrayList<>(to)) {
            Parcel msg = Parcel.obtain();
            try {
                msg.writeInterfaceToken(descriptor);
                msg.writeInt(value);
                l.transact(code, msg, null, IBinder.FLAG_ONEWAY);
            } finally {
                msg.recycle();
            }
        }
    }

    private static void sendParcelable(List<IBinder> to, String descriptor, int code, Parcelable value) throws RemoteException {
        for (IBinder l : new ArrayList<>(to)) {
            Parcel msg = Parcel.obtain();
            try {
                msg.writeInterfaceToken(descriptor);
                if (value == null) {
                    msg.writeInt(0);
                } else {
                    msg.writeInt(1);
                    value.writeToParcel(msg, 0);
                }
                msg.setDataPosition(0);
                l.transact(code, msg, null, IBinder.FLAG_ONEWAY);
            } finally {
                msg.recycle();
            }
        }
    }
}
