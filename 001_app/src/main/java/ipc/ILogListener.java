package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Log callback registered with the control module: code 1 (one-way) hands over one LogRecord.
 */
public interface ILogListener extends IInterface {
  void onLog(LogRecord record) throws RemoteException;

  public static abstract class Stub extends Binder implements ILogListener {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.ILogListener";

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
        onLog(data.readInt() != 0 ? LogRecord.CREATOR.createFromParcel(data) : null);
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }
}
