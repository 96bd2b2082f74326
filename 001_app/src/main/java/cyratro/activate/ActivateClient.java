/*
 * Keeps one lazily created client in the process that hands BaseService a package name and service
 * class name, then wraps the returned binder as an ActivateControlAidl. Disconnect and
 * state-change notifications are accepted and ignored.
 */
package cyratro.activate;

import android.os.IBinder;

import app.activate.aidl.ActivateControlAidl;
import app.core.BaseService;

public class ActivateClient extends BaseService<ActivateControlAidl> {

    //----------------------------------------------------------------------
    // Basic things
    //----------------------------------------------------------------------

    protected ActivateClient() {
        super("com.dorsazo.cyratro.activate",
                "com.dorsazo.cyratro.activate.control.service.UDPService",
                "");
    }

    private static volatile ActivateClient instance;

    /**
     * Double-checked locking: the volatile field lets the fast path skip the lock once an instance
     * is published, and the second null check inside the lock stops two racing threads from each
     * creating one.
     */
    public static ActivateClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (ActivateClient.class) {
            if (instance == null) {
                instance = new ActivateClient();
            }
        }

        return instance;
    }

    @Override
    protected ActivateControlAidl createInterface(IBinder b) {
        // The standard AIDL asInterface returns the local object when the service runs in this
        // process, otherwise a proxy.
        ActivateControlAidl ret = ActivateControlAidl.Stub.asInterface(b);
        return ret;
    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onStateChanged(int state) {

    }

}
