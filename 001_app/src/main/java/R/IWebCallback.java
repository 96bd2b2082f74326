/*
 * Defines the Binder interface used to notify a registered client: a message with a request id, a
 * finished token, data ready with a type and channel name, and an error with a type.
 * Stub.onTransact reads arguments per code and calls the abstract methods without writing any
 * reply. Proxy sends its calls with the one-way flag, so the sender never waits for the client.
 */
package R;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IWebCallback
  extends IInterface
{
  public abstract void onMessage(String urlName, int requestId)
    throws RemoteException;
  
  public abstract void onFinished(int token)
    throws RemoteException;
  
  public abstract void onDataReady(int token, int type, String channelName)
    throws RemoteException;
  
  public abstract void onError(int token, int type);
  
  public static abstract class Stub
    extends Binder
    implements IWebCallback
  {
    public Stub()
    {
      // Lets asInterface return this object directly when the caller is in the same process.
      attachInterface(this, "ashy.earl.cache.IWebCallback");
    }
    
    public static IWebCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localIInterface = binder.queryLocalInterface("ashy.earl.cache.IWebCallback");
      if ((localIInterface != null) && ((localIInterface instanceof IWebCallback))) {
        return (IWebCallback)localIInterface;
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
      // The token check applies only to user call codes; a wrong token makes enforceInterface
      // throw.
      if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
        data.enforceInterface("ashy.earl.cache.IWebCallback");
      }
      String str;
      switch (code)
      {
      // Cases read in the order Proxy writes and leave reply untouched, since one-way senders pass
      // no reply parcel.
      case 1:
        str = data.readString();
        int requestId = data.readInt();
        onMessage(str, requestId);
        
        return true;
      case 2: 
        // token, and type in case 3, are declared once and reused by later cases through shared
        // switch scope.
        int token = data.readInt();
        onFinished(token);
        
        return true;
      case 3: 
        token = data.readInt();
        int type = data.readInt();
        str = data.readString();
        onDataReady(token, type, str);
        
        return true;
      case 4: 
        token = data.readInt();
        type = data.readInt();
        onError(token, type);
        
        return true;
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString("ashy.earl.cache.IWebCallback");
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Each method writes the token and its arguments into one pooled parcel and recycles it in
     * finally.
     */
    private static class Proxy
      implements IWebCallback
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
      
      public void onMessage(String urlName, int requestId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IWebCallback");
          
          data.writeString(urlName);
          data.writeInt(requestId);
          // Flag 1 is FLAG_ONEWAY: transact returns without waiting for the client, the null reply
          // means nothing comes back, and failures in the client's handler are never reported to
          // this caller.
          this.binder.transact(1, data, null, 1);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onFinished(int token)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IWebCallback");
          
          data.writeInt(token);
          this.binder.transact(2, data, null, 1);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onDataReady(int token, int type, String channelName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("ashy.earl.cache.IWebCallback");
          
          data.writeInt(token);
          data.writeInt(type);
          data.writeString(channelName);
          this.binder.transact(3, data, null, 1);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onError(int token, int type) {}
    }
  }
}
