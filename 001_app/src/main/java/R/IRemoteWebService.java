package R;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import app.resource.ResourceInfo;

/**
 * Binder interface for the cache service. Stub and Proxy must agree on transaction codes 1 to 6
 * and on the order each call writes its arguments.
 */
public abstract interface IRemoteWebService
  extends IInterface
{
  abstract class ParcelHelper
  {
    /**
     * Returns null when the sender wrote the 0 flag for a null object.
     */
    static Object readParcelable(Parcel paramParcel, Parcelable.Creator paramCreator)
    {
      return readTypedObject(paramParcel, paramCreator);
    }
    
    static void writeParcelable(Parcel paramParcel, Parcelable paramParcelable, int paramInt)
    {
      writeTypedObject(paramParcel, paramParcelable, paramInt);
    }
    
    // A leading int flags whether a parcelable follows
    private static Object readTypedObject(Parcel paramParcel, Parcelable.Creator paramCreator)
    {
      if (paramParcel.readInt() != 0) {
        return paramCreator.createFromParcel(paramParcel);
      }
      return null;
    }
    
    /**
     * Writes a 1 flag then the object, or a lone 0 for null; readTypedObject expects exactly this
     * layout.
     */
    private static void writeTypedObject(Parcel paramParcel, Parcelable paramParcelable, int paramInt)
    {
      if (paramParcelable != null) {
        paramParcel.writeInt(1);
        paramParcelable.writeToParcel(paramParcel, paramInt);
      } else {
        paramParcel.writeInt(0);
      }
    }
  }
  
  public abstract void updateSettings(int paramInt, ResourceInfo paramResourceInfo)
    throws RemoteException;
  
  public abstract void removePage(int paramInt)
    throws RemoteException;
  
  public abstract void fetchPage(String paramString, int paramInt)
    throws RemoteException;
  
  public abstract void registerCallback(IWebCallback paramIWebCallback)
    throws RemoteException;
  
  public abstract void writeToCache(int paramInt, String paramString, ParcelFileDescriptor paramParcelFileDescriptor)
    throws RemoteException;
  
  public abstract void unregisterCallback(IWebCallback paramIWebCallback);
  
  public static abstract class Stub
    extends Binder
    implements IRemoteWebService
  {
    public Stub()
    {
      // Registers the descriptor so queryLocalInterface finds this object when caller and service
      // share a process.
      attachInterface(this, "ashy.earl.cache.IRemoteWebService");
    }
    
    public static IRemoteWebService asInterface(IBinder paramIBinder)
    {
      // A null binder yields null, not a Proxy.
      if (paramIBinder == null) {
        return null;
      }
      // In the same process the Stub itself is returned and calls skip marshalling; otherwise a
      // Proxy wraps the binder.
      IInterface localIInterface = paramIBinder.queryLocalInterface("ashy.earl.cache.IRemoteWebService");
      if ((localIInterface != null) && ((localIInterface instanceof IRemoteWebService))) {
        return (IRemoteWebService)localIInterface;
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
      // Only user transaction codes, 1 through 0x00ffffff, carry the interface token; system codes
      // such as the interface query do not.
      if ((paramInt1 >= 1) && (paramInt1 <= 16777215)) {
        paramParcel1.enforceInterface("ashy.earl.cache.IRemoteWebService");
      }
      String str;
      switch (paramInt1)
      {
      case 1:
        IWebCallback localIWebCallback1 = IWebCallback.Stub.asInterface(paramParcel1.readStrongBinder());
        registerCallback(localIWebCallback1);
        // writeNoException marks success so the caller's readException returns normally.
        paramParcel2.writeNoException();
        
        return true;
      case 2: 
        IWebCallback localIWebCallback2 = IWebCallback.Stub.asInterface(paramParcel1.readStrongBinder());
        unregisterCallback(localIWebCallback2);
        paramParcel2.writeNoException();
        
        return true;
      case 3: 
        str = paramParcel1.readString();
        int i1 = paramParcel1.readInt();
        fetchPage(str, i1);
        paramParcel2.writeNoException();
        
        return true;
      case 4: 
        // Read in the order Proxy.updateSettings writes: int, then the flagged ResourceInfo.
        int i = paramParcel1.readInt();
        ResourceInfo localResourceInfo = (ResourceInfo)ParcelHelper.readParcelable(paramParcel1, ResourceInfo.CREATOR);
        updateSettings(i, localResourceInfo);
        paramParcel2.writeNoException();
        
        return true;
      case 5: 
        // Order int, string, flagged descriptor must match Proxy.writeToCache.
        int m = paramParcel1.readInt();
        str = paramParcel1.readString();
        ParcelFileDescriptor localParcelFileDescriptor = (ParcelFileDescriptor)ParcelHelper.readParcelable(paramParcel1, ParcelFileDescriptor.CREATOR);
        writeToCache(m, str, localParcelFileDescriptor);
        paramParcel2.writeNoException();
        
        return true;
      case 6: 
        int i2 = paramParcel1.readInt();
        removePage(i2);
        paramParcel2.writeNoException();
        
        return true;
      // IBinder.INTERFACE_TRANSACTION replies with the descriptor; no interface token is checked
      // for it.
      case 1598968902: 
        paramParcel2.writeString("ashy.earl.cache.IRemoteWebService");
        return true;
      }
      // Codes not handled here go to Binder's default handling.
      return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
    }
    
    private static class Proxy
      implements IRemoteWebService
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
      
      public void registerCallback(IWebCallback paramIWebCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          localParcel1.writeStrongInterface(paramIWebCallback);
          // Flag 0 makes this a blocking call that waits for the reply parcel.
          this.binder.transact(1, localParcel1, localParcel2, 0);
          // Rethrows any exception the service wrote into the reply.
          localParcel2.readException();
        }
        finally
        {
          // Both parcels go back to the pool even when transact or readException throws.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void unregisterCallback(IWebCallback paramIWebCallback)
      {
        // The interface method declares no RemoteException, so a failed transaction is caught and
        // the call returns normally.
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          localParcel1.writeStrongInterface(paramIWebCallback);
          this.binder.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        catch (RemoteException localRemoteException) {}finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void fetchPage(String paramString, int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          localParcel1.writeString(paramString);
          localParcel1.writeInt(paramInt);
          this.binder.transact(3, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void updateSettings(int paramInt, ResourceInfo paramResourceInfo)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          localParcel1.writeInt(paramInt);
          // A null ResourceInfo is sent as the 0 marker and arrives as null.
          ParcelHelper.writeParcelable(localParcel1, paramResourceInfo, 0);
          this.binder.transact(4, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void writeToCache(int paramInt, String paramString, ParcelFileDescriptor paramParcelFileDescriptor)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          localParcel1.writeInt(paramInt);
          localParcel1.writeString(paramString);
          // A null descriptor travels as the 0 marker; otherwise the file descriptor itself is
          // written into the parcel.
          ParcelHelper.writeParcelable(localParcel1, paramParcelFileDescriptor, 0);
          this.binder.transact(5, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void removePage(int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          localParcel1.writeInt(paramInt);
          this.binder.transact(6, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}
