package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the control module: code 1 setLogListener (listener and level), 2 setDebug.
 */
public interface IControlService extends IInterface {
  void setLogListener(ILogListener listener, int level) throws RemoteException;

  void setDebug(boolean debug) throws RemoteException;

  public static abstract class Stub {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IControlModule";

    public static IControlService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IControlService) {
        return (IControlService) iin;
      }
      return new Proxy(binder);
    }

    private static class Proxy implements IControlService {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void setLogListener(ILogListener listener, int level) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongInterface(listener);
          data.writeInt(level);
          remote.transact(1, data, reply, 0);
          reply.readException();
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
    }
  }
}
