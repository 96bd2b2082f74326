package app.sysservice;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.core.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;

import ipc.ISurfaceControlModule;
import ipc.ScreenshotOptions;

/**
 * Client for the "surface-control" module.
 */
public class SurfaceControlService extends ModuleClient {
    private static volatile SurfaceControlService instance;

    private SurfaceControlService() {
        super("surface-control");
    }

    public static SurfaceControlService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SurfaceControlService.class) {
            if (instance == null) {
                instance = new SurfaceControlService();
            }
        }
        return instance;
    }

    @Override
    protected ISurfaceControlModule asInterface(IBinder service) {
        return ISurfaceControlModule.Stub.asInterface(service);
    }

    /**
     * Requires shell module version 68 or newer. Returns null when not connected, when the version
     * is too old, or when the call throws. The connection is checked before the version.
     */
    public Bitmap screenshot(ScreenshotOptions options) {
        ISurfaceControlModule remote = (ISurfaceControlModule) this.remote;
        if (remote == null) {
            logError("screenshot", "service not available!", null);
            return null;
        }
        if (!checkVersion("screenshot", 68)) {
            return null;
        }
        try {
            return remote.captureScreen(options);
        } catch (RemoteException e) {
            logError("screenshot", null, e);
            return null;
        }
    }

    /**
     * FileNotFoundException from opening dest reaches the caller, while a RemoteException becomes
     * false. The local descriptor is closed in finally whether or not the call succeeds.
     */
    public boolean screenshotToFile(File dest, ScreenshotOptions options) throws FileNotFoundException {
        ISurfaceControlModule remote = (ISurfaceControlModule) this.remote;

        if (remote == null) {
            logError("screenshot", "service not available!", null);
            return false;
        }

        ParcelFileDescriptor log = null;
        try {
            log = ParcelFileDescriptor.open(dest, ParcelFileDescriptor.MODE_READ_WRITE);
            return remote.saveScreenshot(log, options);
        } catch (RemoteException e) {
            logError("screenshot", null, e);
            return false;
        } finally {
            IoUtils.closeQuietly(log);
        }
    }
}
