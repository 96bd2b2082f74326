/*
 * Single shared client that binds to a separate face service over Binder and passes its face
 * events on to one app-supplied FaceCallback. When the service connects, asFaceService reads the
 * service package's version code and uses it to choose which listener stubs to register. Each stub
 * callback sends its event as a message to the Handler built in setListener on the caller's
 * Looper. If no Looper was given, the stub calls the callback directly on the calling thread. The
 * listener and handler are guarded by lock, and playerVersion by the instance monitor. init must
 * run first, because the package lookups read the stored context.
 */
package face.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import app.core.BaseService;
import app.core.Logger2;

import com.dorsazo.face.client.data.FaceFeature;
import com.dorsazo.face.client.data.FaceSnapshot;
import com.dorsazo.face.client.data.TrackObj;

import java.util.LinkedList;

public class FaceClient extends BaseService {
    /**
     * Volatile, so the unlocked first check in getInstance sees a fully built object.
     */
    private static volatile FaceClient instance;
    private FaceCallback listener;
    /**
     * Monitor that guards listener and handler. The stubs read handler under it, so setListener
     * can swap both fields at any time.
     */
    private final byte[] lock = new byte[0];
    /**
     * Cached version code of the service package. -1 means not yet read, and checkPlayerVersion
     * then re-reads it.
     */
    private int playerVersion = -1;
    /**
     * Drained by flushPendingTasks once the state becomes 3.
     */
    private LinkedList pendingTasks = new LinkedList();

    private Handler handler;
    private Context context;
    // Called by the service when the camera has been closed
    private CameraListener.CameraListenerStub cameraListener = new CameraListener.CameraListenerStub() {

        // If a Handler is set, the event is posted as MSG_CAMERA and handled on that Looper.
        // Otherwise it is handled here on the calling thread.
        public void onCameraClosed() {
            Logger2.debug("FaceClient", "cameraClosed ");

            Handler h;
            // Only the reference is copied under the lock, so the message is sent without holding
            // it.
            synchronized (lock) {
                h = handler;
            }
            if (h != null) {
                h.obtainMessage(MSG_CAMERA).sendToTarget();
            } else {
                handleCameraClosed();
            }
        }
    };


    private static final int MSG_MODULE_STATUS = 2223;
    private static final int MSG_FACE_COUNT = 2224;
    private static final int MSG_FACE_NUM = 2225;
    private static final int MSG_FACE_TRACK = 2226;
    private static final int MSG_SURFACE = 2227;
    private static final int MSG_FACE_INFO = 2228;
    private static final int MSG_CAMERA = 2229;

    /**
     * Static callback for every Handler made in setListener. It dispatches through the singleton,
     * which exists by then because setListener is an instance method.
     */
    private static Handler.Callback messageCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                // Module status values are reported to the app as face counts, the same as
                // MSG_FACE_COUNT.
                case MSG_MODULE_STATUS:
                    instance.notifyFaceCount((Integer) msg.obj);
                    break;
                case MSG_FACE_COUNT:
                    instance.notifyFaceCount((Integer) msg.obj);
                    break;
                case MSG_FACE_NUM:
                    instance.notifyFaceNum((Integer) msg.obj);
                    break;
                case MSG_FACE_TRACK:
                    instance.notifyFaceTrack((TrackObj) msg.obj);
                    break;
                case MSG_SURFACE:
                    instance.notifySurface((Surface) msg.obj);
                    break;
                case MSG_FACE_INFO:
                    instance.notifyFaceInfo((FaceSnapshot) msg.obj);
                    break;
                case MSG_CAMERA:
                    instance.handleCameraClosed();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, and for a plain
            // Handler that does nothing.
            return false;
        }
    };

    private FaceClient() {
        super("com.dorsazo.face", "com.dorsazo.face.app.FaceService", "FaceClient");
        }

    /**
     * Double-checked creation. Only the first callers take the class lock, and the inner check
     * stops two threads from both creating an instance.
     */
    public static FaceClient getInstance() {
        if (FaceClient.instance != null) {
        return FaceClient.instance;
    }
        synchronized (FaceClient.class) {
            if (FaceClient.instance == null) {
                FaceClient.instance = new FaceClient();
            }
        }

        return FaceClient.instance;
    }

    private FaceSession getListenerLocked() {
        synchronized (lock) {
            return null;
        }
    }

    private FaceCallback getListener() {
        synchronized (lock) {
            return listener;
        }
    }

    /**
     * Reads the versionCode of the client package and returns -1 if that package is not installed.
     * The result is sent with each listener registration.
     */
    protected int getClientVersionCode(){
        int clientVersionCode = -1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.dorsazo.face.client", 0);
            clientVersionCode = info.versionCode;
            Log.i("FaceClient", "[ FaceClient ] getClientVersionCode= %d "+clientVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // client package not installed, keep -1
        }
        return clientVersionCode;
    }

    /**
     * Runs the queued tasks in FIFO order until the queue is empty. It is called when the state
     * changes to 3.
     */
    private void flushPendingTasks() {
        synchronized (FaceClient.this) {
        notifyAll();
    }

        while (true) {
            Runnable r = (Runnable) this.pendingTasks.pollFirst();
            if (r == null) {
                return;
            }
            r.run();
        }
    }

    /**
     * Returns the service only if all three gates pass, checked in this order. First the service
     * version must be at least 1000002: a cached version of 1000001 logs the method name and
     * returns null. Then the bound service must be non-null, and then getState() must be 3.
     */
    private FaceService getFaceService(String msg) {
        if (!checkPlayerVersion(msg, 1000002)) {
            Log.e("FaceClient", "[ FaceClient ][getIDetectService] service version no verify: ");
            return null;
        }
        FaceService service = (FaceService) getService();
        if (service == null) {
            Log.i("FaceClient", "[ FaceClient ] server service null ");
            return null;
        }
        // State 3 is the value this class treats as connected. onStateChanged uses the same value
        // to flush pending tasks.
        if (getState() != 3) {
            Log.i("FaceClient", "[ FaceClient ] server service state no connected ");
            return null;
        }
        return service;
    }

    private int getPlayerVersion() {
        try {
            PackageManager pm = this.context.getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.dorsazo.face", 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Lazily loads the version into the cache on first use or after a reset, then compares. For
     * example, a cached 1100003200 passes the 1000002 minimum without another package lookup.
     */
    private boolean checkPlayerVersion(String methodName, int minVersion) {
        synchronized (this) {
            if (playerVersion == -1) {
                playerVersion = getPlayerVersion();
            }
            if (playerVersion >= minVersion) {
                return true;
            }
            Log.e("FaceClient", methodName + " required player version[" + minVersion + "], current is:" + playerVersion);
            return false;
        }
    }

    private void handleCameraClosed() {
        getListenerLocked();
    }

    /**
     * Each notify method reads the listener under lock and skips the call when no callback is set,
     * so events that arrive before setListener are dropped.
     */
    private void notifyFaceCount(int count) {
        FaceCallback l = getListener();
        if (l != null) {
            l.onFaceCountChanged(count);
        }
    }

    private void notifyFaceNum(int count) {
        FaceCallback l = getListener();
        if (l != null) {
            l.onFaceNumChanged(count);
        }
    }

    private void notifyFaceTrack(TrackObj trackObj) {
        FaceCallback l = getListener();
        if (l != null) {
            l.onFaceTrackChanged(trackObj);
        }
    }

    private void notifyFaceInfo(FaceSnapshot faceSnapshot) {
        FaceCallback l = getListener();
        if (l != null) {
            l.onFaceInfo(faceSnapshot);
        }
    }

    private void notifySurface(Surface surface) {
        FaceCallback l = getListener();
        if (l != null) {
            l.onSurface(surface);
        }
    }

    /**
     * Does nothing if already connected. The application context is stored rather than the
     * caller's context, so holding it does not keep an Activity alive. Binding still uses the
     * context that was passed in.
     */
    public void init(Context context) {
        if (isConnected()) {
            return;
        }
        this.context = context.getApplicationContext();
        // aidl绑定服务
        bind(context);
    }

    /**
     * Registered instead of moduleListener when the service version is at least 100100000. Each
     * callback either posts to the handler or notifies directly, with the same pattern as
     * cameraListener.
     */
    private IdentifyListener.IdentifyListenerStub identifyListener = new IdentifyListener.IdentifyListenerStub() {
        @Override
        public void onFaceTrackIndexed(TrackObj trackObj, int type) {
        }

        @Override
        public void onFaceNumChanged(int num) {
            Logger2.debugFormat("FaceClient", "new aidl call Face Num change size:%d", num);

            Handler h;
            synchronized (lock) {
                h = handler;
            }

            if (h != null) {
                // num is boxed to Integer as the message obj. handleMessage unboxes it with a
                // cast.
                h.obtainMessage(MSG_FACE_NUM, num).sendToTarget();
            } else {
                notifyFaceNum(num);
            }
        }

        @Override
        public void onFaceCountChanged(int count) {
            Logger2.debugFormat("FaceClient", "new aidl call Face Count change count:%d", count);

            Handler h;
            synchronized (lock) {
                h = handler;
            }
            if (h != null) {
                h.obtainMessage(MSG_FACE_COUNT, count).sendToTarget();
            } else {
                notifyFaceCount(count);
            }
        }

        @Override
        public void onFaceInfo(FaceSnapshot faceSnapshot) {
            Handler h;
            synchronized (lock) {
                h = handler;
            }
            if (h != null) {
                h.obtainMessage(MSG_FACE_INFO, faceSnapshot).sendToTarget();
            } else {
                notifyFaceInfo(faceSnapshot);
            }
        }

        @Override
        public void onFaceTrackChanged(TrackObj trackObj) {
            Logger2.debugFormat("FaceClient", "new aidl call Face Track change track:%s", trackObj);

            Handler h;
            synchronized (lock) {
                h = handler;
            }
            if (h != null) {
                h.obtainMessage(MSG_FACE_TRACK, trackObj).sendToTarget();
            } else {
                notifyFaceTrack(trackObj);
            }
        }

    };

    // 服务端调用ModuleListener.aidl的接口onStatus通知当前人脸个数，
    // 客户端实现该aidl，收到通知后，客户端回调通知给应用的FaceCallback的onFaceCountChanged()
    private ModuleListener.ModuleListenerStub moduleListener = new ModuleListener.ModuleListenerStub() {

        @Override
        public void onStatus(int state) {
            Handler h;
            synchronized (lock) {
                h = handler;
            }
            if (h != null) {
                // The state is forwarded as a face count, so the app sees it through
                // onFaceCountChanged.
                h.obtainMessage(MSG_MODULE_STATUS, state).sendToTarget();
            } else {
                notifyFaceCount(state);
            }
        }

        @Override
        public void onNotice(String s) {
        }

        @Override
        public void onFeature(FaceFeature faceFeature, int quality, String s) {
        }
    };


    /**
     * Replaces the callback and the dispatch thread together under lock. A null looper removes the
     * Handler, and callbacks then run on the thread the stub is called on.
     */
    public void setListener(FaceCallback listener, Looper looper) {
        synchronized (lock) {
            this.listener = listener;
            if (looper != null) {
                handler = new Handler(looper, messageCallback);
            } else {
                handler = null;
            }
        }
    }

    /**
     * Logs and swallows RemoteException. It returns null on every path, and when a gate in
     * getFaceService fails it does nothing.
     */
    public String enableFaceIdentify() {
        try {
            FaceService s = getFaceService("enableFaceIdentifyService");
            if (s != null) {
                s.enableIdentify();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String disableFaceIdentify() {

        try {
            FaceService s = getFaceService("disableFaceIdentifyService");
            if (s != null) {
                s.disableIdentify();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the cached version so that the next check reads the package again. The service may
     * have been updated while the connection was down.
     */
    @Override
    protected void onDisconnected() {
        synchronized (this) {
            playerVersion = -1;
        }
    }

    @Override
    protected void onStateChanged(int newState) {
        // Pending tasks run only once the connected state is reached.
        if (newState == 3) {
            flushPendingTasks();
        }
    }

    // Registers the listeners supported by the installed service version
    @Override
    protected FaceService asFaceService(IBinder target) throws RemoteException {
        // Wraps the binder and then records the current package version straight away, so later
        // checks use the version of the service that just connected.
        FaceService s = FaceService.FaceServiceStub.asInterface(target);
        int version = getPlayerVersion();
        synchronized (this) {
            playerVersion = version;
        }
        // The camera listener is registered only on versions from 1100003200 upward. For example,
        // 1100003200 registers both the camera and identify listeners, while 100100000 registers
        // only the identify listener.
        if (version >= 1100003200) {
        s.registerCameraListener(cameraListener, getClientVersionCode());
        }

        // Versions below 100100000, such as 1000002, get the older module listener instead of the
        // identify listener. Exactly one of the two is registered.
        if (version >= 100100000) {
            s.registerIdentifyListener(identifyListener,getClientVersionCode());
        } else {
        s.registerModuleListener(moduleListener);
    }

        return s;
    }

    /**
     * App-facing callback. It is invoked on the listener's Looper when one was given to
     * setListener, otherwise on the thread the stub is called on.
     */
    public static interface FaceCallback {
        void onFaceCountChanged(int count);

        void onFaceNumChanged(int num);

        void onFaceTrackChanged(TrackObj trackObj);

        void onFaceInfo(FaceSnapshot faceSnapshot);

        void onSurface(Surface surface);
    }

    public static interface FaceSession {
    }
}
