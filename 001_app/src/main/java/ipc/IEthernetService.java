package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipconfig.IpConfiguration;

/**
 * Client side of the ethernet module: code 1 getConfiguration, 2 addListener, 3
 * addListenerForEvents (with an event mask), 4 removeListener.
 */
public interface IEthernetService extends IInterface {
  IpConfiguration getConfiguration() throws RemoteException;

  void addListener(IEthernetListener listener) throws RemoteException;

  void addListenerForEvents(IEthernetListener listener, int events) throws RemoteException;

  void removeListener(IEthernetListener listener) throws RemoteException;

  public static abstract class Stub {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IEthernetModule";

    public static IEthernetService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IEthernetService) {
        return (IEthernetService) iin;
      }
      return new Proxy(binder);
    }

    private static class Proxy implements IEthernetService {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public IpConfiguration getConfiguration() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(1, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0 ? IpConfiguration.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      private void listenerCall(int code, IEthernetListener listener, int events) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongInterface(listener);
          if (code == 3) {
            data.writeInt(events);
          }
          remote.transact(code, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void addListener(IEthernetListener listener) throws RemoteException {
        listenerCall(2, listener, 0);
      }

      @Override
      public void addListenerForEvents(IEthernetListener listener, int events) throws RemoteException {
        listenerCall(3, listener, events);
      }

      @Override
      public void removeListener(IEthernetListener listener) throws RemoteException {
        listenerCall(4, listener, 0);
      }
    }
  }
}
