package cyratro.activate;

import android.os.IBinder;

import app.activate.aidl.ActivateAidl;
import app.core.BaseService;

public class ActivateClient extends BaseService {

    //----------------------------------------------------------------------
    // Basic things
    //----------------------------------------------------------------------

    protected ActivateClient() {
        // Binds to this package and UDP service name.
        super("com.dorsazo.cyratro.activate",
                "com.dorsazo.cyratro.activate.control.service.UDPService",
                "");
    }

    private static ActivateClient instance;

    /**
     * A null check under the class lock ensures only one instance is ever constructed.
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
    protected ActivateAidl createInterface(IBinder b) {
        ActivateAidl ret = ActivateAidl.Stub.asInterface(b);
        return ret;
    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onStateChanged(int state) {

    }

}
