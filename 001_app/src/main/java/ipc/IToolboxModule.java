/*
 * Client proxy for a remote toolbox module addressed by string ids. isAvailable checks an id
 * through transaction code 1, and runTool runs it through code 2. Both methods send only the id
 * and read an int reply, where any non-zero value means true. Stub.asInterface returns a local
 * implementation when the binder lives in this process and otherwise wraps it in Proxy2.
 */
package ipc;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IToolboxModule extends IInterface {
  boolean isAvailable(java.lang.String id) throws RemoteException;

  boolean runTool(java.lang.String id) throws RemoteException;

  public static abstract class Stub extends android.os.Binder implements IToolboxModule {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IToolboxModule";

    public static IToolboxModule asInterface(
      android.os.IBinder iBinder
    ) {
      if (iBinder == null) {
        return null;
      }

      android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

      if (iInterface != null && iInterface instanceof IToolboxModule) {
        return (IToolboxModule) iInterface;
      }

      return new Proxy2(iBinder);
    }

    private static class Proxy2 implements IToolboxModule {
      private android.os.IBinder remote;

      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public boolean isAvailable(
        java.lang.String id
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          // The same id string is used by both calls, so the two calls differ on the wire only in
          // their transaction code.
          parcel.writeString(id);
          // Code 1 selects isAvailable; changing it would route the query to another method.
          remote.transact(1, parcel, parcel2, 0);
          // An exception recorded by the remote side is rethrown here, so a failed check throws
          // instead of returning false.
          parcel2.readException();
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }

      @Override
      public boolean runTool(
        java.lang.String id
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeString(id);
          // Code 2 selects runTool.
          remote.transact(2, parcel, parcel2, 0);
          parcel2.readException();
          // Any non-zero reply int is read as success, 0 as failure.
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }
    }
  }
}
