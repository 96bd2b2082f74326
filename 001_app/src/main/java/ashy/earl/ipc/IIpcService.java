package ashy.earl.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IIpcService extends IInterface {

    static abstract class ParcelReader {
        static Object readTypedObject(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObjectInternal(parcel, creator);
        }

        // A leading non-zero int marks a present object.
        private static Object readTypedObjectInternal(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }

    static abstract class Stub extends Binder implements IIpcService {

        public Stub() {
            attachInterface(this, "ashy.earl.ipc.IIpcService");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("ashy.earl.ipc.IIpcService");
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        registerClient(data.readInt(), IIpcCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    case 2:
                        invoke(data.readInt(), (IpcClosure) ParcelReader.readTypedObject(data, IpcClosure.CREATOR));
                        return true;
                    case 3:
                        int nextRequestId = nextClientId();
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
    }

    int nextClientId();

    void invoke(int clientId, IpcClosure ipcClosure);

    void registerClient(int clientId, IIpcCallback iIpcCallback) throws RemoteException;
}
