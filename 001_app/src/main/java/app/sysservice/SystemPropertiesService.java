package app.sysservice;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.core.StringUtils;

import java.util.ArrayList;

import ipc.ISystemPropertiesModule;

/**
 * Reads go straight to android.os.SystemProperties in this process. Only writes go through the
 * shell module.
 */
public class SystemPropertiesService extends ModuleClient {
    private static volatile SystemPropertiesService instance;
    private static final ArrayList callbacks = new ArrayList();
    private static Runnable flushTasks = new Runnable() {
        @Override
        public void run() {
            synchronized (callbacks) {
                if (callbacks.size() == 0) {
                    return;
                }
                // Iterates over a copy, so a callback that changes the list cannot disturb the
                // loop.
                ArrayList callbacks2 = new ArrayList(callbacks);
                for (int i = 0; i < callbacks2.size(); i++) {
                    ((Runnable) callbacks2.get(i)).run();
                }
            }
        }
    };

    private SystemPropertiesService() {
        super("system-properties", false);
        MagicShellManager.getInstance().registerModule(this);
    }

    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static SystemPropertiesService getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (SystemPropertiesService.class) {
            if (instance == null) {
                instance = new SystemPropertiesService();
            }
        }
        return instance;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return SystemProperties.getInt(key, defaultValue);
    }

    @Override
    protected ISystemPropertiesModule asInterface(IBinder service) {
        return ISystemPropertiesModule.Stub.asInterface(service);
    }

    /**
     * Before API 26, keys longer than 31 characters are rejected. Values longer than 91 characters
     * are rejected on every API level, and a null value skips that check. Returns false when not
     * connected or when the call throws.
     */
    public boolean set(String key, String val) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && key.length() > 31) {
            throw new IllegalArgumentException("key.length > 31");
        }
        if (val != null && val.length() > 91) {
            throw new IllegalArgumentException("val.length > 91");
        }
        ISystemPropertiesModule remote = (ISystemPropertiesModule) this.remote;
        if (remote == null) {
            logError("set", "service not available!", null);
            return false;
        }
        try {
            return remote.setSystemProperty(key, val);
        } catch (RemoteException e) {
            logError("set", null, e);
            return false;
        }
    }

    /**
     * Returns true without a remote write when the current value already equals val.
     */
    public boolean setIfChanged(String key, String val) {
        return StringUtils.isEqual(SystemProperties.get(key, null), val) || set(key, val);
    }
}
