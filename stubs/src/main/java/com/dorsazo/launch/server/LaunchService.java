package com.dorsazo.launch.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the launcher's service (package com.dorsazo.launch, class
 * com.dorsazo.launch.server.LaunchService). Serves ILaunchService: 1 registerClient(id, callback),
 * 2 sendParams(id, message: action and data), 3 getNextId, 4 registerClientWithFlags(id, callback,
 * flags), 5 notifyTopActivityChanged(visible). Calls its clients' ILaunchClient: 2 fireKeyBack,
 * 3 getLastSyncTime.
 */
public class LaunchService extends Service {
    private static final String DESCRIPTOR = "com.dorsazo.launch.ipc.ILaunchService";
    private static final String CLIENT_DESCRIPTOR = "com.dorsazo.launch.ipc.ILaunchClient";

    /** Registered clients by id, with their flags (-1 when registered without). */
    public static final Map<Integer, IBinder> clients = new LinkedHashMap<>();
    public static final Map<Integer, Integer> clientFlags = new LinkedHashMap<>();
    /** Params sent: {id, action, data}. */
    public static final List<Object[]> params = new ArrayList<>();
    /** Each notifyTopActivityChanged, in order. */
    public static final List<Boolean> topActivityChanges = new ArrayList<>();
    private static int nextId = 1;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 5) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            synchronized (LaunchService.class) {
                switch (code) {
                    case 1: {
                        int id = data.readInt();
                        clients.put(id, data.readStrongBinder());
                        clientFlags.put(id, -1);
                        break;
                    }
                    case 2: {
                        int id = data.readInt();
                        if (data.readInt() != 0) {
                            params.add(new Object[]{id, data.readString(), data.readString()});
                        } else {
                            params.add(new Object[]{id, null, null});
                        }
                        break;
                    }
                    case 3:
                        reply.writeNoException();
                        reply.writeInt(nextId++);
                        return true;
                    case 4: {
                        int id = data.readInt();
                        clients.put(id, data.readStrongBinder());
                        clientFlags.put(id, data.readInt());
                        break;
                    }
                    default:
                        topActivityChanges.add(data.readInt() != 0);
                        break;
                }
            }
            if (reply != null) reply.writeNoException();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Asks every client to press Back in its top activity (client code 2). */
    public static void fireKeyBack() throws RemoteException {
        for (IBinder client : snapshot()) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(CLIENT_DESCRIPTOR);
                client.transact(2, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }

    /** A client's last sync time (client code 3). */
    public static long getLastSyncTime(IBinder client) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CLIENT_DESCRIPTOR);
            client.transact(3, data, reply, 0);
            reply.readException();
            return reply.readLong();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static synchronized List<IBinder> snapshot() {
        return new ArrayList<>(clients.values());
    }

    public static synchronized void reset() {
        clients.clear();
        clientFlags.clear();
        params.clear();
        topActivityChanges.clear();
        nextId = 1;
    }
}
