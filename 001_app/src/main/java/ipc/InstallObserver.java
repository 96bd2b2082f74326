package ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback handed to the package module's install calls (one-way): code 1 a user action is needed
 * (the intent to show), code 2 the install result.
 */
public interface InstallObserver extends IInterface {
  void notifyUserAction(Intent intent) throws RemoteException;

  void notifyPackageInstalled(String packageName, int resultCode, String message, Bundle extras) throws RemoteException;

  public static abstract class Stub extends Binder implements InstallObserver {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IInstallObserver";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case 1:
          data.enforceInterface(DESCRIPTOR);
          notifyUserAction(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
          return true;
        case 2: {
          data.enforceInterface(DESCRIPTOR);
          String packageName = data.readString();
          int resultCode = data.readInt();
          String message = data.readString();
          Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
          notifyPackageInstalled(packageName, resultCode, message, extras);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }
  }
}
