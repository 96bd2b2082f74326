/*
 * Client proxy for a remote system-properties module. setSystemProperty sends a key and a value
 * and returns whether the remote side reported success. Stub.asInterface returns a local
 * implementation when one is registered under DESCRIPTOR, otherwise Proxy2. Proxy2 marshals both
 * strings, transacts synchronously with code 1 and recycles its parcels in finally.
 */
package ipc;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemPropertiesModule extends IInterface {
  boolean setSystemProperty(
    java.lang.String key,
    java.lang.String value
  ) throws RemoteException;

  public static abstract class Stub extends android.os.Binder implements ISystemPropertiesModule {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.ISystemPropertiesModule";

    public static ISystemPropertiesModule asInterface(
      android.os.IBinder iBinder
    ) {
      if (iBinder == null) {
        return null;
      }

      android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

      if (iInterface != null && iInterface instanceof ISystemPropertiesModule) {
        return (ISystemPropertiesModule) iInterface;
      }

      return new Proxy2(iBinder);
    }

    private static class Proxy2 implements ISystemPropertiesModule {
      private android.os.IBinder remote;

      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }

      @Override
      public boolean setSystemProperty(
        java.lang.String key,
        java.lang.String value
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          // The key is written before the value; the receiver reads them in this order, so
          // swapping them would set the wrong property.
          parcel.writeString(key);
          parcel.writeString(value);
          // Code 1 must match setSystemProperty in the receiver's dispatch.
          remote.transact(1, parcel, parcel2, 0);
          // Rethrows a remote failure before the result int is read.
          parcel2.readException();
          // Any non-zero reply counts as success.
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }
    }
  }
}
