package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Client side of the package module: code 1 grantPermission, 2 installDescriptor (the package file
 * passed as a descriptor), 3 installPathLegacy (the module opens the path itself).
 */
public interface ShellService extends IInterface {
  boolean grantPermission(String packageName, String permissionName, int userId) throws RemoteException;

  boolean installDescriptor(ParcelFileDescriptor fd, InstallObserver observer, int flags, String installerPackageName, String abiOverride, int userId) throws RemoteException;

  boolean installPathLegacy(String path, InstallObserver observer, int flags, String installerPackageName, String abiOverride, int userId) throws RemoteException;

  public static abstract class Stub {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IPackageModule";

    public static ShellService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof ShellService) {
        return (ShellService) iin;
      }
      return new Proxy(binder);
    }

    private static class Proxy implements ShellService {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      private boolean call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
          remote.transact(code, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean grantPermission(String packageName, String permissionName, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(packageName);
        data.writeString(permissionName);
        data.writeInt(userId);
        return call(1, data);
      }

      @Override
      public boolean installDescriptor(ParcelFileDescriptor fd, InstallObserver observer, int flags, String installerPackageName, String abiOverride, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (fd != null) {
          data.writeInt(1);
          fd.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
        data.writeStrongInterface(observer);
        data.writeInt(flags);
        data.writeString(installerPackageName);
        data.writeString(abiOverride);
        data.writeInt(userId);
        return call(2, data);
      }

      @Override
      public boolean installPathLegacy(String path, InstallObserver observer, int flags, String installerPackageName, String abiOverride, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(path);
        data.writeStrongInterface(observer);
        data.writeInt(flags);
        data.writeString(installerPackageName);
        data.writeString(abiOverride);
        data.writeInt(userId);
        return call(3, data);
      }
    }
  }
}
