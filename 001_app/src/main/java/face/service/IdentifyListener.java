/*
 * Binder callback through which the face service reports face numbers, counts, tracks, snapshots
 * and indexed tracks. IdentifyListenerStub unpacks each transaction code into the matching method,
 * which FaceClient implements. Object arguments arrive behind an int presence flag, so 0 yields
 * null.
 */
package face.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.face.client.data.FaceSnapshot;
import com.dorsazo.face.client.data.TrackObj;

public interface IdentifyListener extends IInterface {

     void onFaceNumChanged(int size);

     void onFaceCountChanged(int count);

     void onFaceTrackChanged(TrackObj trackObj);

     void onFaceInfo(FaceSnapshot faceSnapshot);

     void onFaceTrackIndexed(TrackObj trackObj, int type);

    public static abstract class IdentifyListenerStub extends Binder implements IdentifyListener {

        public IdentifyListenerStub() {
            // The service must send this token, otherwise enforceInterface rejects the call.
            this.attachInterface(this, "com.dorsazo.face.client.IIdentifyModuleListener");
        }


        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Always null. It is the value passed when the presence flag is 0.
            TrackObj trackObj = null;
            switch (code) {
                // Codes 1 and 2 each carry one int. Code 1 is the face number and code 2 the face
                // count.
                case 1:
                    data.enforceInterface("com.dorsazo.face.client.IIdentifyModuleListener");
                    this.onFaceNumChanged(data.readInt());
                    return true;
                case 2:
                    data.enforceInterface("com.dorsazo.face.client.IIdentifyModuleListener");
                    this.onFaceCountChanged(data.readInt());
                    return true;
                case 3:
                    data.enforceInterface("com.dorsazo.face.client.IIdentifyModuleListener");
                    // Reads the flag, and only when it is non-zero unparcels a TrackObj from the
                    // following bytes.
                    this.onFaceTrackChanged(data.readInt() != 0 ? TrackObj.CREATOR.createFromParcel(data) : trackObj);
                    return true;
                case 4:
                    data.enforceInterface("com.dorsazo.face.client.IIdentifyModuleListener");
                    // Java evaluates arguments left to right, so the flag and the TrackObj are
                    // read before the trailing type int. This matches the order the sender writes
                    // them.
                    this.onFaceTrackIndexed(data.readInt() != 0 ? TrackObj.CREATOR.createFromParcel(data) : trackObj, data.readInt());
                    return true;
                case 5:
                    data.enforceInterface("com.dorsazo.face.client.IIdentifyModuleListener");
                    // Same flag-then-object layout, for a FaceSnapshot.
                    this.onFaceInfo(data.readInt() != 0 ? FaceSnapshot.CREATOR.createFromParcel(data) : null);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.dorsazo.face.client.IIdentifyModuleListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
