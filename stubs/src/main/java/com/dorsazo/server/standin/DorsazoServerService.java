package com.dorsazo.server.standin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server app's main service (package com.dorsazo.server, class
 * com.dorsazo.server.app.DorsazoServer; a test binds that component to this service's binder -
 * the stand-in keeps another class name, since the player treats the server class on its own
 * class path as a server built into it). Serves the IDorsazoService binder (1 getVersion,
 * 2 getBinder(name): the binder of one of its modules) with its "debug" module (remote.DebugService:
 * 1 reportEvent(type, map), 2 reportAliveTime(time), 3 registerCallback(binder, flags)); other
 * modules are added to {@link #modules} by name. Started with action "action_check_permission", it
 * records the permissions it was asked to leave alone ("ignore_permissions").
 */
public class DorsazoServerService extends Service {
    private static final String DESCRIPTOR = "app.dorsazo.ipc.IDorsazoService";
    private static final String DEBUG_DESCRIPTOR = "remote.DebugService";

    /** The version getVersion answers; 2.64.0 by default. */
    public static int version = 20006400;
    /** Module binders by name, as getBinder answers them. */
    public static final Map<String, IBinder> modules = new HashMap<>();
    /** What the debug module was told: events (type and extras), alive times, callbacks. */
    public static final List<Object[]> debugEvents = new ArrayList<>();
    public static final List<Long> aliveTimes = new ArrayList<>();
    public static final List<IBinder> debugCallbacks = new ArrayList<>();
    /** The ignore_permissions of each permission check asked for. */
    public static final List<Object> permissionChecks = new ArrayList<>();

    public static final Binder debugModule = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DEBUG_DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DEBUG_DESCRIPTOR);
            synchronized (DorsazoServerService.class) {
                if (code == 1) {
                    String type = data.readString();
                    HashMap<?, ?> extras = data.readHashMap(getClass().getClassLoader());
                    debugEvents.add(new Object[]{type, extras});
                } else if (code == 2) {
                    aliveTimes.add(data.readLong());
                } else {
                    debugCallbacks.add(data.readStrongBinder());
                    data.readInt();
                }
            }
            if (reply != null) reply.writeNoException();
            return true;
        }
    };

    static {
        modules.put("debug", debugModule);
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeInt(version);
                return true;
            }
            if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                String name = data.readString();
                IBinder module;
                synchronized (DorsazoServerService.class) {
                    module = modules.get(name);
                }
                reply.writeNoException();
                reply.writeStrongBinder(module);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "action_check_permission".equals(intent.getAction())) {
            synchronized (DorsazoServerService.class) {
                permissionChecks.add(intent.getSerializableExtra("ignore_permissions"));
            }
        }
        return START_NOT_STICKY;
    }

    /** Forgets what was recorded (the module map keeps "debug"). */
    public static synchronized void reset() {
        version = 20006400;
        modules.clear();
        modules.put("debug", debugModule);
        debugEvents.clear();
        aliveTimes.clear();
        debugCallbacks.clear();
        permissionChecks.clear();
    }
}
