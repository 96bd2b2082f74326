/*
 * Client-side binder interface for a remote runtime module. Callers hand an IBinder to
 * Stub.asInterface, which returns the in-process implementation when there is one and otherwise
 * wraps the binder in Proxy2. Each proxy method writes the interface token and then its arguments,
 * in a fixed order, into a request parcel. It sends them with a transaction code (1 for
 * startProcess, 2 for setMode), rethrows any exception carried in the reply, and then reads the
 * result. Both parcels are recycled in finally, so a failed transaction still returns them to the
 * pool.
 */
package ipc;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRuntimeModule extends IInterface {
  /**
   * 启动一个新进程
   * @param args 命令
   * @param env 环境变量
   * @param workingDir 工作目录
   */
  ProcessInfo startProcess(ipc.ProcessObserver observer, java.lang.String[] args, java.lang.String[] env, java.lang.String workingDir, boolean runInPmDomain) throws RemoteException;

  void setMode(int mode) throws RemoteException;

  public static abstract class ParcelHelper {
    // 先读标记位，非 0 时才有对象
    private static Object readOptional(Parcel parcel, Parcelable.Creator creator) {
      // A zero flag means the remote side sent no object, so the creator is never invoked and
      // callers such as startProcess can get null back.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IRuntimeModule {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IRuntimeModule";

    public static IRuntimeModule asInterface(
      android.os.IBinder binder
    ) {
      // A null binder gives null rather than a proxy, so callers must check the result before use.
      if (binder == null) {
        return null;
      }

      // queryLocalInterface yields an object only when the binder was registered in this process
      // under the same descriptor; the instanceof check rejects a different type registered under
      // that string.
      android.os.IInterface iin = binder.queryLocalInterface(DESCRIPTOR);

      if (iin != null && iin instanceof IRuntimeModule) {
        return (IRuntimeModule) iin;
      }

      return new Proxy2(binder);
    }

    private static class Proxy2 implements IRuntimeModule {
      private android.os.IBinder remote;

      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }

      @Override
      public ProcessInfo startProcess(
        ipc.ProcessObserver observer,
        java.lang.String[] args,
        java.lang.String[] env,
        java.lang.String workingDir,
        boolean runWithPmDomain
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          // The observer is written as a binder so the remote side can call back into it while the
          // process runs.
          parcel.writeStrongInterface(observer);
          parcel.writeStringArray(args);
          parcel.writeStringArray(env);
          parcel.writeString(workingDir);
          // The boolean travels as an int, 1 for true and 0 for false.
          parcel.writeInt(runWithPmDomain ? 1 : 0);
          // Code 1 must match the receiver's dispatch for startProcess; flag 0 makes the call
          // synchronous, so the reply parcel is filled before transact returns.
          remote.transact(1, parcel, parcel2, 0);
          // Rethrows an exception reported by the remote side before any result is read, so a
          // failure never reaches readOptional.
          parcel2.readException();
          return (ProcessInfo) ParcelHelper.readOptional(parcel2, ProcessInfo.CREATOR);
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }

      @Override
      public void setMode(
        int i
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeInt(i);
          // Code 2 selects setMode; the reply is read only for a possible exception, since no
          // value is returned.
          remote.transact(2, parcel, parcel2, 0);
          parcel2.readException();
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }
    }
  }
}
