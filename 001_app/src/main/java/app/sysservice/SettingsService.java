package app.sysservice;

import android.os.IBinder;
import android.os.RemoteException;

import ipc.ISettingsModule;

/**
 * Client for the "settings" module.
 */
public class SettingsService extends ModuleClient {
    private static volatile SettingsService instance;

    private SettingsService() {
        super("settings");
    }

    public static SettingsService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SettingsService.class) {
            if (instance == null) {
                instance = new SettingsService();
            }
        }
        return instance;
    }

    @Override
    protected ISettingsModule asInterface(IBinder service) {
        return ISettingsModule.Stub.asInterface(service);
    }

    public boolean putSetting(int userId, String key, String val) {
        ISettingsModule remote = (ISettingsModule) this.remote;
        if (remote == null) {
            logError("put", "service not available!", null);
            return false;
        } else {
            try {
                // The first remote argument is always 0; the user id goes second.
                return remote.putSetting(0, userId, key, val);
            } catch (RemoteException e) {
                logError("put", null, e);
                return false;
            }
        }
    }
}
