/*
 * Client proxy for a remote settings module. putSetting sends two ints, a key and a value, and
 * returns whether the remote side reported success. Stub.asInterface prefers a local
 * implementation registered under DESCRIPTOR and otherwise wraps the binder in Proxy2. Proxy2 uses
 * transaction code 1, rethrows remote exceptions and recycles both parcels in finally.
 */
package ipc;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISettingsModule extends android.os.IInterface {
  boolean putSetting(
    int i,
    int i2,
    java.lang.String key,
    java.lang.String value
  ) throws RemoteException;

  public static abstract class Stub extends Binder implements ISettingsModule {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.ISettingsModule";

    public static ISettingsModule asInterface(
      android.os.IBinder iBinder
    ) {
      if (iBinder == null) {
        return null;
      }

      android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

      if (iInterface != null && iInterface instanceof ISettingsModule) {
        return (ISettingsModule) iInterface;
      }

      return new Proxy2(iBinder);
    }

    private static class Proxy2 implements ISettingsModule {
      private android.os.IBinder remote;

      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }

      @Override
      public boolean putSetting(
        int usr,
        int namespace,
        java.lang.String key,
        java.lang.String value
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          // The write order usr, namespace, key, value is the wire format, so swapping two lines
          // would silently shift every field on the receiving side.
          parcel.writeInt(usr);
          parcel.writeInt(namespace);
          parcel.writeString(key);
          parcel.writeString(value);
          // Code 1 must match putSetting in the receiver's dispatch.
          remote.transact(1, parcel, parcel2, 0);
          parcel2.readException();
          // The reply int maps to the boolean: 0 gives false and any other value gives true.
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }
    }
  }
}
