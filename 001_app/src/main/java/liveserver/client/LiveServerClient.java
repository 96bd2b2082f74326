/*
 * Connects to the live server's media service as a lazily created singleton and relays its status
 * reports to local listeners. When BaseService asks for the interface, createInterface wraps the
 * binder and registers the callback stub with the server. Status calls reach that stub on a binder
 * thread. It only posts a message, and the main-thread handler then passes the status to every
 * StatusListener held in the shared ObserverList.
 */
package liveserver.client;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import app.core.BaseService;
import app.core.Logger2;
import app.core.ObserverList;

import java.util.Iterator;

public class LiveServerClient extends BaseService {

    //----------------------------------------------------------------------
    // Basic things
    //----------------------------------------------------------------------

    private final String TAG = "LiveServerClient";
    protected LiveServerClient() {
        super( "com.dorsazo.liveserver",
                "com.dorsazo.liveserver.MediaService",""
        );
    }

    private static volatile LiveServerClient instance;
    /**
     * Double-checked locking on a volatile field, so only one client is created even when threads
     * race.
     */
    public static LiveServerClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized(LiveServerClient.class) {
            if (instance == null) {
                instance = new LiveServerClient();
            }
        }
        return instance;
    }

    @Override
    protected LiveServerInterface createInterface(IBinder b) throws RemoteException {
        LiveServerInterface ret = LiveServerInterface.ServerStub.asInterface(b);
        // Registration happens each time the interface is created, so a fresh connection registers
        // the callback again. A RemoteException here is thrown out of createInterface.
        ret.registerCallback(callback,0X02);
        return ret;
    }

   @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onStateChanged(int state) {
        // State changes are only logged, using BaseService's stateName for the text.
        Logger2.warn(TAG, "[onStateChanged]" + stateName(state));
    }

    //----------------------------------------------------------------------
    // Message is delegated to main thread
    //----------------------------------------------------------------------

    private final int MSG_CALLBACK = 16;
    /**
     * Tying the handler to the main looper moves listener calls off the binder thread onto the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CALLBACK: {
                    // The status travels in arg1, set when the callback posts the message.
                    int status = msg.arg1;
                    notifyListeners(status);
                } break;
            }
        }
    };

    private void notifyListeners(int status) {
        // Every registered listener gets the status, on the main thread.
        Iterator iter = this.listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).onStatus(status);
        }
    }

    //----------------------------------------------------------------------
    // Server callback
    //----------------------------------------------------------------------

    private LiveServerCallback callback= new LiveServerCallback.CallbackStub() {
        @Override
        public void onStatus(int status) {
            // obtainMessage takes a Message from the pool with what=MSG_CALLBACK, arg1=status,
            // arg2=0. For example, status 3 reaches every listener as onStatus(3).
            handler.sendMessage(handler.obtainMessage(MSG_CALLBACK, status, 0));
        }
    };

    //----------------------------------------------------------------------
    // Listeners
    //----------------------------------------------------------------------

    private final ObserverList listeners = new ObserverList();

    public boolean addListener(StatusListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(StatusListener listener) {
        return listeners.remove(listener);
    }

    /** Told of the live server's status (LiveServerCallback.onStatus). */
    public interface StatusListener {
        void onStatus(int status);
    }

}
