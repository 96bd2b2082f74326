package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Ethernet event callback registered with the ethernet module (all one-way). Codes 1 to 4 carry
 * the interface name; 5 to 8 are the same events of the default interface.
 */
public interface IEthernetListener extends IInterface {
  void onConnectStateChanged(String ifname, int connectState) throws RemoteException;

  void onEnableChanged(String ifname, boolean enable) throws RemoteException;

  void onAvailabilityChanged(String ifname, boolean available) throws RemoteException;

  void onLinkStateChanged(String ifname, boolean running) throws RemoteException;

  void onDefaultConnectStateChanged(int connectState) throws RemoteException;

  void onDefaultAvailabilityChanged(boolean available) throws RemoteException;

  void onDefaultEnableChanged(boolean enable) throws RemoteException;

  void onDefaultLinkStateChanged(boolean running) throws RemoteException;

  public static abstract class Stub extends Binder implements IEthernetListener {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IEthernetListener";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code < 1 || code > 8) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      switch (code) {
        case 1:
          onConnectStateChanged(data.readString(), data.readInt());
          break;
        case 2:
          onEnableChanged(data.readString(), data.readInt() != 0);
          break;
        case 3:
          onAvailabilityChanged(data.readString(), data.readInt() != 0);
          break;
        case 4:
          onLinkStateChanged(data.readString(), data.readInt() != 0);
          break;
        case 5:
          onDefaultConnectStateChanged(data.readInt());
          break;
        case 6:
          onDefaultAvailabilityChanged(data.readInt() != 0);
          break;
        case 7:
          onDefaultEnableChanged(data.readInt() != 0);
          break;
        default:
          onDefaultLinkStateChanged(data.readInt() != 0);
          break;
      }
      return true;
    }
  }
}
