package app.sysservice;

import android.os.IBinder;
import android.os.RemoteException;

import ipc.IWindowManagerModule;

/**
 * Client for the "window" module.
 */
public class WindowService extends ModuleClient {
    private static volatile WindowService instance;

    private WindowService() {
        super("window");
    }

    public static WindowService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (WindowService.class) {
            if (instance == null) {
                instance = new WindowService();
            }
        }
        return instance;
    }

    @Override
    protected IWindowManagerModule asInterface(IBinder service) {
        return IWindowManagerModule.Stub.asInterface(service);
    }

    /**
     * Returns false when not connected or when the call throws. Otherwise it returns the remote
     * result.
     */
    public boolean freezeRotation(int rotation) {
        IWindowManagerModule remote = (IWindowManagerModule) this.remote;
        if (remote == null) {
            logError("freezeRotation", "service not available!", null);
            return false;
        }
        try {
            return remote.checkWindow(rotation);
        } catch (RemoteException e) {
            logError("freezeRotation", null, e);
            return false;
        }
    }
}
