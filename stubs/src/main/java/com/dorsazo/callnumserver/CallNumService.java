package com.dorsazo.callnumserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ashy.earl.magicshell.SafeParcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the call-number service of the hardware app (package com.dorsazo.hardware), which
 * reads queue numbers from POS and caller devices and pushes them to the player. Serves the same
 * binder protocol: 1 registerListener, 3 queryCalls; pushes to each registered listener 1 caller
 * number (JSON text) and 6 data (gzip-compressed JSON), the caller travelling as a field-tagged
 * object (1 name, 2 style, 3 version).
 */
public class CallNumService extends Service {
  private static final String DESCRIPTOR = "com.dorsazo.callnumserver.ICallNumAidlInterface";
  private static final String LISTENER = "com.dorsazo.callnumserver.ICallNumListener";

  public static final List<IBinder> listeners = new ArrayList<>();
  /** Rows queryCalls answers, by query uri. */
  public static final Map<String, List<String>> calls = new HashMap<>();
  public static final List<String> queries = new ArrayList<>();

  private final Binder binder = new Binder() {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != 1 && code != 3) return super.onTransact(code, data, reply, flags);
      data.enforceInterface(DESCRIPTOR);
      if (code == 1) {
        listeners.add(data.readStrongBinder());
        data.readInt();
        reply.writeNoException();
        return true;
      }
      String uri = data.readString();
      queries.add(uri);
      reply.writeNoException();
      reply.writeList(calls.get(uri));
      return true;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /** Pushes a caller's numbers as JSON text (listener code 1). */
  public static void sendCallerNumber(String caller, String style, int version, String json) throws RemoteException {
    for (IBinder l : new ArrayList<>(listeners)) {
      Parcel msg = Parcel.obtain();
      try {
        msg.writeInterfaceToken(LISTENER);
        msg.writeInt(1);
        SafeParcel.write(msg, new Object[]{caller, style, version});
        msg.writeString(json);
        l.transact(1, msg, null, IBinder.FLAG_ONEWAY);
      } finally {
        msg.recycle();
      }
    }
  }

  /** Pushes a caller's data as gzip-compressed JSON (listener code 6). */
  public static void sendData(String caller, String style, int version, String json) throws RemoteException, IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
      gz.write(json.getBytes("UTF-8"));
    }
    for (IBinder l : new ArrayList<>(listeners)) {
      Parcel msg = Parcel.obtain();
      try {
        msg.writeInterfaceToken(LISTENER);
        msg.writeInt(1);
        SafeParcel.write(msg, new Object[]{caller, style, version});
        msg.writeByteArray(bytes.toByteArray());
        l.transact(6, msg, null, IBinder.FLAG_ONEWAY);
      } finally {
        msg.recycle();
      }
    }
  }
}
