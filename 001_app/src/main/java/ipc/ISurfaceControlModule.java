/*
 * Client proxy for a remote screen-capture module. saveScreenshot asks the remote side to write an
 * image into a caller-supplied file descriptor and returns a success flag. captureScreen returns
 * the image itself as a Bitmap read from the reply. Both send ScreenshotOptions behind a presence
 * flag, so null options are allowed on the wire. Stub.asInterface returns the local object when
 * the binder lives in this process and otherwise wraps it in Proxy2, which uses transaction codes
 * 1 and 9.
 */
package ipc;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISurfaceControlModule extends IInterface {
  /**
   * 保存为文件
   * @param output 输出的FD
   * @param options 选项
   */
  boolean saveScreenshot(ParcelFileDescriptor output, ScreenshotOptions options) throws RemoteException;
  /**
   * 获取截图
   * @param options 选项
   */
  Bitmap captureScreen(ScreenshotOptions options) throws RemoteException;

  public static abstract class ParcelHelper {
    // 先读标记位，非 0 时才有对象
    private static Object readOptional(Parcel parcel, Parcelable.Creator creator) {
      // A reply whose flag is 0 gives null, so captureScreen can return a null Bitmap.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }

    // 先写标记位，对象非空时再写对象
    private static void writeOptional(Parcel parcel, Parcelable parcelable, int flags) {
      // With null only a single int 0 is written, and the reader's readOptional then reads nothing
      // further.
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  public static abstract class Stub extends Binder implements ISurfaceControlModule {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.ISurfaceControlModule";

    public static ISurfaceControlModule asInterface(
      android.os.IBinder binder
    ) {
      if (binder == null) {
        return null;
      }

      android.os.IInterface iface = binder.queryLocalInterface(DESCRIPTOR);

      if (iface != null && iface instanceof ISurfaceControlModule) {
        return (ISurfaceControlModule) iface;
      }

      return new Proxy2(binder);
    }

    private static class Proxy2 implements ISurfaceControlModule {
      private android.os.IBinder remote;

      Proxy2(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public boolean saveScreenshot(
        ParcelFileDescriptor output,
        ScreenshotOptions options
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          // The descriptor goes first and the options second, each behind its own flag, so passing
          // null for either one writes just the 0 in its place.
          ParcelHelper.writeOptional(parcel, output, 0);
          ParcelHelper.writeOptional(parcel, options, 0);
          // Code 1 selects saveScreenshot and must match the receiver's dispatch.
          remote.transact(1, parcel, parcel2, 0);
          parcel2.readException();
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }

      @Override
      public Bitmap captureScreen(
        ScreenshotOptions options
      ) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();

        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          ParcelHelper.writeOptional(parcel, options, 0);
          // Code 9 is not adjacent to 1, so codes here must be copied from the receiver's
          // numbering and not inferred from method order.
          remote.transact(9, parcel, parcel2, 0);
          parcel2.readException();
          // The reply's bitmap is rebuilt through Bitmap.CREATOR only when the presence flag is
          // non-zero.
          return (Bitmap) ParcelHelper.readOptional(parcel2, Bitmap.CREATOR);
        } finally {
          parcel2.recycle();
          parcel.recycle();
        }
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }
    }
  }
}
