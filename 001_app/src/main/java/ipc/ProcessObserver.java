package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback handed to the runtime module's startProcess; the shell reports the process's exit code
 * through it (code 1, one-way).
 */
public interface ProcessObserver extends IInterface {
  void onProcessExit(int exitCode) throws RemoteException;

  public static abstract class Stub extends Binder implements ProcessObserver {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IProcessObserver";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == 1) {
        data.enforceInterface(DESCRIPTOR);
        onProcessExit(data.readInt());
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }
}
