package R;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface the service calls into; every proxy call shown is one-way.
 */
public abstract interface IWebCallback
  extends IInterface
{
  public abstract void onMessage(String paramString, int paramInt)
    throws RemoteException;
  
  public abstract void onFinished(int paramInt)
    throws RemoteException;
  
  public abstract void onDataReady(int paramInt1, int paramInt2, String paramString)
    throws RemoteException;
  
  public abstract void onError(int paramInt1, int paramInt2);
  
  public static abstract class Stub
    extends Binder
    implements IWebCallback
  {
    public Stub()
    {
      attachInterface(this, "ashy.earl.cache.IWebCallback");
    }
    
    public static IWebCallback asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      // Same-process callers get the Stub directly; others get a Proxy over the binder.
      IInterface localIInterface = paramIBinder.queryLocalInterface("ashy.earl.cache.IWebCallback");
      if ((localIInterface != null) && ((localIInterface instanceof IWebCallback))) {
        return (IWebCallback)localIInterface;
      }
      return new Proxy(paramIBinder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      // The token check applies only to user codes 1 to 0x00ffffff.
      if ((paramInt1 >= 1) && (paramInt1 <= 16777215)) {
        paramParcel1.enforceInterface("ashy.earl.cache.IWebCallback");
      }
      String str;
      switch (paramInt1)
      {
      // One-way calls carry no reply, so no case calls writeNoException.
      case 1:
        str = paramParcel1.readString();
        int m = paramParcel1.readInt();
        onMessage(str, m);
        
        return true;
      case 2: 
        int k = paramParcel1.readInt();
        onFinished(k);
        
        return true;
      case 3: 
        // Read order int, int, string must match Proxy.onDataReady.
        int i = paramParcel1.readInt();
        int j = paramParcel1.readInt();
        str = paramParcel1.readString();
        onDataReady(i, j, str);
        
        return true;
      case 4: 
        int i1 = paramParcel1.readInt();
        int i2 = paramParcel1.readInt();
        onError(i1, i2);
        
        return true;
      // INTERFACE_TRANSACTION query answers with the descriptor.
      case 1598968902: 
        paramParcel2.writeString("ashy.earl.cache.IWebCallback");
        return true;
      }
      return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
    }
    
    private static class Proxy
      implements IWebCallback
    {
      private IBinder binder;
      
      Proxy(IBinder paramIBinder)
      {
        this.binder = paramIBinder;
      }
      
      public IBinder asBinder()
      {
        return this.binder;
      }
      
      public void onMessage(String paramString, int paramInt)
        throws RemoteException
      {
        Parcel localParcel = Parcel.obtain();
        try
        {
          localParcel.writeInterfaceToken("ashy.earl.cache.IWebCallback");
          
          localParcel.writeString(paramString);
          localParcel.writeInt(paramInt);
          // Flag 1 (FLAG_ONEWAY) sends without waiting, so there is no reply parcel and no
          // readException; errors in the receiver never reach the sender.
          this.binder.transact(1, localParcel, null, 1);
        }
        finally
        {
          // The request parcel is recycled even if transact throws.
          localParcel.recycle();
        }
      }
      
      public void onFinished(int paramInt)
        throws RemoteException
      {
        Parcel localParcel = Parcel.obtain();
        try
        {
          localParcel.writeInterfaceToken("ashy.earl.cache.IWebCallback");
          
          localParcel.writeInt(paramInt);
          this.binder.transact(2, localParcel, null, 1);
        }
        finally
        {
          localParcel.recycle();
        }
      }
      
      public void onDataReady(int paramInt1, int paramInt2, String paramString)
        throws RemoteException
      {
        Parcel localParcel = Parcel.obtain();
        try
        {
          localParcel.writeInterfaceToken("ashy.earl.cache.IWebCallback");
          
          localParcel.writeInt(paramInt1);
          localParcel.writeInt(paramInt2);
          localParcel.writeString(paramString);
          this.binder.transact(3, localParcel, null, 1);
        }
        finally
        {
          localParcel.recycle();
        }
      }
      
      public void onError(int paramInt1, int paramInt2) {}
    }
  }
}
