package ashy.earl.magicshell;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the magic shell service: its version, its debug switch and the binders of its
 * named modules ("runtime", "package", "system-properties" ...). Codes 1 getVersion, 2 setDebug,
 * 3 getModule.
 */
public interface IMagicShell extends IInterface {
  int getVersion() throws RemoteException;

  void setDebug(boolean debug) throws RemoteException;

  IBinder getModule(String name) throws RemoteException;

  public static abstract class Stub {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.IMagicShell";

    public static IMagicShell asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IMagicShell) {
        return (IMagicShell) iin;
      }
      return new Proxy(binder);
    }

    private static class Proxy implements IMagicShell {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public int getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(1, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void setDebug(boolean debug) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(debug ? 1 : 0);
          remote.transact(2, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public IBinder getModule(String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(name);
          remote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readStrongBinder();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
