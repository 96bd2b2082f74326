/*
 * Binder interface through which a client hands a Surface, a size and an IHdmiCallback to a
 * service. The service side subclasses Stub, and onTransact maps code 1 to configureSurface and
 * code 2 to setSurface, reading arguments in exactly the order Proxy2 writes them. Surfaces travel
 * through ParcelHelper, which prefixes a presence flag so a null surface survives the trip. The
 * callback travels as a strong binder that the receiver wraps with IHdmiCallback.Stub.asInterface.
 * Both calls are sent one-way, so the client hears back only through the callback.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

import lombok.SneakyThrows;

public interface IRkHdmiService extends IInterface {
    void configureSurface(Surface surface, int width, int height, IHdmiCallback callback)
            throws RemoteException;

    void setSurface(Surface surface);

    public static abstract class Stub extends Binder implements IRkHdmiService {
        public Stub() {
            attachInterface(this, "sample.dev.player_normal.IRkHdmiService");
        }

        /**
         * Same pattern as IHdmiCallback.asInterface: null gives null, a local implementation
         * registered under this descriptor is returned as is, and anything else gets a new proxy.
         */
        public static IRkHdmiService asInterface(IBinder binder) {
            if (null == binder) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("sample.dev.player_normal.IRkHdmiService");
            if (iface != null && iface instanceof IRkHdmiService) {
                return (IRkHdmiService) iface;
            }
            return new Proxy2(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("sample.dev.player_normal.IRkHdmiService");
            }
            switch (code) {
                case 1: {
                    // Java evaluates arguments left to right, so the reads run surface, width,
                    // height, binder, matching the write order in Proxy2.configureSurface. A null
                    // callback binder becomes a null IHdmiCallback through asInterface.
                    this.configureSurface((Surface) ParcelHelper.readParcelable(data, Surface.CREATOR),
                            data.readInt(), data.readInt(),
                            IHdmiCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case 2: {
                    this.setSurface((Surface) ParcelHelper.readParcelable(data, Surface.CREATOR));
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("sample.dev.player_normal.IRkHdmiService");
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

        private static class Proxy2 implements IRkHdmiService {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void configureSurface(Surface surface, int width, int height, IHdmiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("sample.dev.player_normal.IRkHdmiService");

                    ParcelHelper.writeParcelable(data, surface, 0);
                    data.writeInt(width);
                    data.writeInt(height);
                    // Writes the callback's binder, or a null binder when callback is null, which
                    // the receiver turns back into a null callback.
                    data.writeStrongInterface(callback);
                    // Code 1 matches the configureSurface case in onTransact; flag 1 makes the
                    // call one-way, hence the null reply.
                    remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            /**
             * setSurface does not declare RemoteException, so SneakyThrows lets a failing transact
             * escape as an undeclared checked exception.
             */
            @Override
            @SneakyThrows
            public void setSurface(Surface surface) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("sample.dev.player_normal.IRkHdmiService");
                    ParcelHelper.writeParcelable(data, surface, 0);
                    remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Encodes a possibly null Parcelable as an int presence flag followed, when present, by the
     * object's own data; a reader must consume the flag before the object.
     */
    public static abstract class ParcelHelper {
        static void writeParcelable(Parcel dest, Parcelable p, int parcelableFlags) {
            writeNullableParcelable(dest, p, parcelableFlags);
        }

        static Object readParcelable(Parcel data, Parcelable.Creator creator) {
            return readNullableParcelable(data, creator);
        }

        private static Object readNullableParcelable(Parcel in, Parcelable.Creator creator) {
            // Any nonzero flag counts as present; only 0 yields null, and then nothing further is
            // read.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        private static void writeNullableParcelable(Parcel dest, Parcelable p, int parcelableFlags) {
            if (null == p) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                // Example: a non-null surface writes 1 and then its own parcel data, while a null
                // one writes only 0; readNullableParcelable mirrors exactly this.
                p.writeToParcel(dest, parcelableFlags);
            }
        }
    }
}
