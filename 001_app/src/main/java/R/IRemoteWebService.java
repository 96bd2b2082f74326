/*
 * Defines a Binder interface for six calls on a remote service: registering and unregistering an
 * IWebCallback, fetching and removing a page, updating settings with a ResourceInfo, and handing
 * over a file descriptor with a URL. On the serving side Stub.onTransact checks the interface
 * token, reads arguments by transaction code and calls the abstract methods. On the calling side
 * Proxy writes the same arguments in the same order and transacts with that code.
 */
package R;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import app.resource.ResourceInfo;

public abstract interface IRemoteWebService
  extends IInterface
{
  /**
   * Static wrappers that every parcelable argument in Stub and Proxy goes through, so both sides
   * use the same null framing.
   */
  abstract class ParcelHelper
  {
    static Object readParcelable(Parcel parcel, Parcelable.Creator creator)
    {
      return readTypedObject(parcel, creator);
    }
    
    static void writeParcelable(Parcel parcel, Parcelable value, int flags)
    {
      writeTypedObject(parcel, value, flags);
    }
    
    // A leading int flags whether a parcelable follows
    private static Object readTypedObject(Parcel parcel, Parcelable.Creator creator)
    {
      // A nonzero flag means a payload follows and the creator builds it; 0 yields null without
      // touching the creator, so later reads stay aligned.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }
    
    private static void writeTypedObject(Parcel parcel, Parcelable value, int flags)
    {
      // Writes 1 then the payload, or only 0 for null; readTypedObject depends on exactly this
      // layout.
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
  
  public abstract void updateSettings(int token, ResourceInfo resourceInfo)
    throws RemoteException;
  
  public abstract void removePage(int token)
    throws RemoteException;
  
  public abstract void fetchPage(String url, int token)
    throws RemoteException;
  
  public abstract void registerCallback(IWebCallback callback)
    throws RemoteException;
  
  public abstract void writeToCache(int token, String url, ParcelFileDescriptor pfd)
    throws RemoteException;
  
  public abstract void unregisterCallback(IWebCallback callback);
  
  public static abstract class Stub
    extends Binder
    implements IRemoteWebService
  {
    public Stub()
    {
      // Registers this object under the descriptor so queryLocalInterface in asInterface finds it
      // when the caller is in the same process.
      attachInterface(this, "ashy.earl.cache.IRemoteWebService");
    }
    
    /**
     * A null binder gives null; a local match is returned as is, skipping parcel copies; any other
     * binder is wrapped in a new Proxy.
     */
    public static IRemoteWebService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localIInterface = binder.queryLocalInterface("ashy.earl.cache.IRemoteWebService");
      if ((localIInterface != null) && ((localIInterface instanceof IRemoteWebService))) {
        return (IRemoteWebService)localIInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Only user call codes carry the token from writeInterfaceToken; a mismatched token makes
      // enforceInterface throw SecurityException.
      if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
        data.enforceInterface("ashy.earl.cache.IRemoteWebService");
      }
      String str;
      switch (code)
      {
      // Codes 1 to 6 mirror Proxy's transact codes; each case must read fields in the order Proxy
      // wrote them.
      case 1:
        IWebCallback localIWebCallback1 = IWebCallback.Stub.asInterface(data.readStrongBinder());
        registerCallback(localIWebCallback1);
        reply.writeNoException();
        
        return true;
      case 2: 
        IWebCallback localIWebCallback2 = IWebCallback.Stub.asInterface(data.readStrongBinder());
        unregisterCallback(localIWebCallback2);
        reply.writeNoException();
        
        return true;
      case 3: 
        str = data.readString();
        // token is declared in this case, but Java switch scope lets cases 4 to 6 reuse it; each
        // assigns it before use.
        int token = data.readInt();
        fetchPage(str, token);
        reply.writeNoException();
        
        return true;
      case 4: 
        token = data.readInt();
        ResourceInfo localResourceInfo = (ResourceInfo)ParcelHelper.readParcelable(data, ResourceInfo.CREATOR);
        updateSettings(token, localResourceInfo);
        reply.writeNoException();
        
        return true;
      case 5: 
        token = data.readInt();
        str = data.readString();
        // The descriptor is rebuilt from the parcel, giving the service its own handle to the
        // caller's file; it may be null like any framed parcelable.
        ParcelFileDescriptor localParcelFileDescriptor = (ParcelFileDescriptor)ParcelHelper.readParcelable(data, ParcelFileDescriptor.CREATOR);
        writeToCache(token, str, localParcelFileDescriptor);
        reply.writeNoException();
        
        return true;
      case 6: 
        token = data.readInt();
        removePage(token);
        reply.writeNoException();
        
        return true;
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString("ashy.earl.cache.IRemoteWebService");
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Each method obtains request and reply parcels, writes the token then its arguments,
     * transacts synchronously with flags 0, rethrows any recorded service exception via
     * readException, and recycles both parcels in finally.
     */
    private static class Proxy
      implements IRemoteWebService
    {
      private IBinder binder;
      
      Proxy(IBinder binder)
      {
        this.binder = binder;
      }
      
      public IBinder asBinder()
      {
        return this.binder;
      }
      
      public void registerCallback(IWebCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          // Writes the callback's binder, or null for a null callback; Stub.asInterface on the far
          // side turns it back into a callable object.
          data.writeStrongInterface(callback);
          this.binder.transact(1, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void unregisterCallback(IWebCallback callback)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          data.writeStrongInterface(callback);
          this.binder.transact(2, data, reply, 0);
          reply.readException();
        }
        catch (RemoteException localRemoteException) {}finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void fetchPage(String url, int token)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          data.writeString(url);
          data.writeInt(token);
          this.binder.transact(3, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateSettings(int token, ResourceInfo resourceInfo)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          data.writeInt(token);
          ParcelHelper.writeParcelable(data, resourceInfo, 0);
          this.binder.transact(4, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void writeToCache(int token, String url, ParcelFileDescriptor pfd)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          data.writeInt(token);
          data.writeString(url);
          // Flags 0 leaves the descriptor open after writing, so the caller still owns pfd and
          // closes it.
          ParcelHelper.writeParcelable(data, pfd, 0);
          this.binder.transact(5, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void removePage(int token)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IRemoteWebService");
          
          data.writeInt(token);
          this.binder.transact(6, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
