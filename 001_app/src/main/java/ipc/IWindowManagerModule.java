/*
 * Client proxy for a remote window-manager module. checkWindow sends one int and returns whether
 * the remote side answered with a non-zero int. Stub.asInterface returns a local implementation
 * when there is one and otherwise wraps the binder in Proxy2. Proxy2 transacts synchronously with
 * code 1 and recycles both parcels in finally.
 */
package ipc;

import android.os.Parcel;
import android.os.RemoteException;

public interface IWindowManagerModule extends android.os.IInterface {
  boolean checkWindow(
    int index
  ) throws RemoteException;

  public static abstract class Stub extends android.os.Binder implements IWindowManagerModule {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IWindowManagerModule";

    public static IWindowManagerModule asInterface(
      android.os.IBinder iBinder
    ) {
      if (iBinder == null) {
        return null;
      }

      android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

      if (iInterface != null && iInterface instanceof IWindowManagerModule) {
        return (IWindowManagerModule) iInterface;
      }

      return new Proxy2(iBinder);
    }

    private static class Proxy2 implements IWindowManagerModule {
      private android.os.IBinder remote;

      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }

      @Override
      public boolean checkWindow(
        int windowId
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          // The int is written unchanged, so its meaning is whatever the receiver assigns to it.
          parcel.writeInt(windowId);
          // Code 1 must match checkWindow in the receiver's dispatch.
          remote.transact(1, parcel, parcel2, 0);
          parcel2.readException();
          // 0 gives false and every other value gives true.
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }
    }
  }
}
