package app.sysservice;

import android.os.IBinder;
import android.os.RemoteException;

import ipc.IToolboxModule;

/**
 * Client for the "toolbox" module.
 */
public class ToolboxService extends ModuleClient {
    private static volatile ToolboxService instance;

    private ToolboxService() {
        super("toolbox");
    }

    public static ToolboxService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ToolboxService.class) {
            if (instance == null) {
                instance = new ToolboxService();
            }
        }
        return instance;
    }

    @Override
    protected IToolboxModule asInterface(IBinder service) {
        return IToolboxModule.Stub.asInterface(service);
    }

    /**
     * Returns false when not connected or when the call throws. Otherwise it returns the remote
     * result.
     */
    public boolean start(String tool) {
        IToolboxModule remote = (IToolboxModule) this.remote;
        if (remote == null) {
            logError("start", "service not available!", null);
            return false;
        }
        try {
            return remote.isAvailable(tool);
        } catch (RemoteException e) {
            logError("start", null, e);
            return false;
        }
    }

    /**
     * Returns false when not connected or when the call throws. Otherwise it returns the remote
     * result.
     */
    public boolean stop(String tool) {
        IToolboxModule remote = (IToolboxModule) this.remote;
        if (remote == null) {
            logError("stop", "service not available!", null);
            return false;
        }
        try {
            return remote.runTool(tool);
        } catch (RemoteException e) {
            logError("stop", null, e);
            return false;
        }
    }
}
