/*
 * Client proxy for a remote service-manager module with a single call, execute. It sends a type
 * string, a string array and an optional file descriptor for output, and gets back a boolean.
 * Stub.asInterface returns the local implementation when the binder lives in this process and
 * otherwise wraps it in Proxy2. Proxy2 marshals the arguments, transacts synchronously and turns
 * the int reply into the result.
 */
package ipc;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IServiceManagerModule extends IInterface {
  boolean execute(java.lang.String type, java.lang.String[] args, ParcelFileDescriptor output) throws RemoteException;

  public static abstract class ParcelHelper {
    // 先写标记位，对象非空时再写对象
    private static void writeOptional(Parcel parcel, Parcelable parcelable, int flags) {
      // The flags argument is passed straight to writeToParcel; execute passes 0.
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  public static abstract class Stub extends Binder implements IServiceManagerModule {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IServiceManagerModule";

    public static IServiceManagerModule asInterface(
      android.os.IBinder iBinder
    ) {
      if (iBinder == null) {
        return null;
      }

      android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

      if (iInterface != null && iInterface instanceof IServiceManagerModule) {
        return (IServiceManagerModule) iInterface;
      }

      return new Proxy2(iBinder);
    }

    private static class Proxy2 implements IServiceManagerModule {
      private android.os.IBinder remote;

      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }

      @Override
      public boolean execute(
        java.lang.String query,
        java.lang.String[] args,
        ParcelFileDescriptor out2
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          // The wire order is query, args, then the optional descriptor, and the receiver must
          // read them in that order.
          parcel.writeString(query);
          parcel.writeStringArray(args);
          ParcelHelper.writeOptional(parcel, out2, 0);
          // Transaction code 2 is used even though execute is the only method, so this number must
          // match the receiver's dispatch, not the method's position.
          remote.transact(2, parcel, parcel2, 0);
          parcel2.readException();
          // Any non-zero reply int counts as true, for example 1 or -1.
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }
    }
  }
}
