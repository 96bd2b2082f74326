/*
 * Connects this app, through one shared client, to a separate launch service over Binder and
 * carries calls both ways. init stores the application context and starts the connection;
 * onConnected then registers binderCallback with the service and installs activity lifecycle
 * callbacks that track the resumed activity in topActivity and report foreground changes. Calls
 * coming back from the service leave the binder thread: back-key requests become tasks on the
 * executor that send key events to topActivity, and params bundles go through a main-looper
 * handler to every ParamsListener. Features depend on the installed launch package's version code,
 * which is cached in launchServiceVersion and cleared on disconnect.
 */
package app.launch;

import com.dorsazo.player.base.app.AppContext;
import app.task.ActionKey;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import app.core.BaseService;
import app.core.Logger2;
import app.core.ObserverList;
import app.core.StringUtils;

import ashy.earl.common.task.TaskExecutor;

import java.util.Iterator;

public class LaunchClient extends BaseService<LaunchService> {

    /**
     * Created on the first getInstance call; handlerCallback reads it to reach dispatchParams.
     */
    private static volatile LaunchClient instance;

    private static final Intent launchIntent = new Intent();

    /**
     * Turns a back-key request into a task: call casts the target to this client, runs its private
     * fireKeyBack and returns null.
     */
    private static final ActionKey fireKeyBackMethod = new ActionKey(LaunchClient.class, "fireKeyBack") {
        @Override
        public Object call(Object target, EventArgs args) {
            return invoke((LaunchClient) target, (EmptyEventArgs) args);
        }

        public Void invoke(LaunchClient client, EmptyEventArgs args) {
            client.fireKeyBack();
            return null;
        }
    };

    static {
        launchIntent.setClassName("com.dorsazo.launch", "com.dorsazo.launch.server.LaunchService");
    }

    private Activity topActivity;
    /**
     * Application context saved by init; getLaunchVersionCode dereferences it, so version checks
     * need init to have run first.
     */
    private Context context;

    /**
     * -1 means the version has not been read yet or the package is not installed, and in both
     * cases isVersionAtLeast reads it again on its next call.
     */
    private int launchServiceVersion = -1;

    private ObserverList listeners = new ObserverList();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Binder object handed to the service at registration; the service calls its methods through
     * binder transactions, so each one either posts work elsewhere or takes a lock.
     */
    private LaunchClientCallback.LaunchClientStub binderCallback = new LaunchClientCallback.LaunchClientStub() {
        @Override
        public long getLastSyncTime() {
            synchronized (LaunchClient.this) {
                return lastSyncTime;
            }
        }

        @Override
        public void fireKeyBack() {
            // The key events are sent from an executor task instead of from inside the incoming
            // binder call.
            taskExecutor.post(TaskFactory.bind(fireKeyBackMethod, LaunchClient.this).toTask());
        }

        @Override
        public void onParamsReceived(Bundle extras) {
            final Handler handler;
            // Reads handler under lock; if init has not created it yet, the params are dropped.
            synchronized (lock) {
                handler = LaunchClient.this.handler;
            }
            if (handler != null) {
                // The Bundle comes from the launch service's process, so it is given a class loader
                // that knows JsMessage.
                extras.setClassLoader(JsMessage.class.getClassLoader());
                // Message code 1 carries the unparcelled JsMessage to handlerCallback on the main
                // looper.
                handler.obtainMessage(1, (JsMessage) extras.getParcelable("params")).sendToTarget();
            }
        }
    };

    private long lastSyncTime;
    private byte[] lock = new byte[0];
    private Handler handler;
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only code 1, posted by onParamsReceived, is handled; returning false still lets the
            // Handler run its own handleMessage.
            if (msg.what == 1) {
                JsMessage message = (JsMessage) msg.obj;
                instance.dispatchParams(message);
            }
            return false;
        }
    };

    private final TaskExecutor taskExecutor;

    private LaunchClient() {
        super("com.dorsazo.launch", "com.dorsazo.launch.server.LaunchService", "LaunchClient");
        taskExecutor = AppContext.getExecutor();
    }

    /**
     * Does nothing while no activity is tracked; otherwise sends a full back press, a down event
     * then an up event, to the tracked activity.
     */
    private void fireKeyBack() {
        Logger2.debugFormat("app", "%s~ fireKeyBack", "LaunchClient");
        if (topActivity == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // 上报按键
        topActivity.dispatchKeyEvent(createKeyEvent(now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        topActivity.dispatchKeyEvent(createKeyEvent(now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Reports the foreground state to the service only when the installed launch package is at
     * least version 20006400 and the connection state is 3; a RemoteException is printed and
     * swallowed.
     */
    private void fireTopActivityChange(boolean foreground) {
        Logger2.debugFormat("app", "%s~ fireTopActivityChange: %b", "LaunchClient", foreground);
        if (!isVersionAtLeast(20006400)) {
            return;
        }
        int state = getState();
        // 3: bound to the launch service
        if (state != 3) {
            return;
        }
        try {
            LaunchService service = getService();
            service.notifyTopActivityChanged(foreground);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a keyboard-source event whose down time and event time are both now, with repeat
     * count, meta state, device id, scan code and flags all zero.
     */
    private static KeyEvent createKeyEvent(long now, int action, int keyCode) {
        return new KeyEvent(now, now, action, keyCode, 0,
                0, 0, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
    }

    /**
     * Double-checked locking: the volatile read skips the monitor once the client exists, and the
     * second check inside the class lock stops two racing threads from each creating one.
     */
    public static LaunchClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (LaunchClient.class) {
            if (instance == null) {
                instance = new LaunchClient();
            }
        }

        return instance;
    }

    /**
     * Returns -1 when the launch package is not installed, so every isVersionAtLeast check then
     * fails.
     */
    private int getLaunchVersionCode() {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.dorsazo.launch", 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Runs on the main looper through handlerCallback; a null message, such as a Bundle without a
     * params entry, is ignored.
     */
    private void dispatchParams(JsMessage params) {
        if (params == null) {
            return;
        }

        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ((ParamsListener) iterator.next()).onParams(params);
        }
    }

    /** Told of the params the launch service sends to this app. */
    public interface ParamsListener {
        void onParams(JsMessage params);
    }

    public void addParamsListener(ParamsListener listener) {
        listeners.add(listener);
    }

    public void removeParamsListener(ParamsListener listener) {
        listeners.remove(listener);
    }

    /**
     * A resume reports foreground only when no activity was tracked, and replaces the tracked one
     * in either case; a pause counts only when it comes from the tracked activity, so a pause from
     * one already replaced by a later resume changes nothing.
     */
    private void updateTopActivity(Activity activity, boolean foreground) {
        if (foreground) {
            if (this.topActivity == null) {
                fireTopActivityChange(true);
            }
            this.topActivity = activity;
        } else {
            if (this.topActivity != activity) {
                return;
            }
            this.topActivity = null;
            fireTopActivityChange(false);
        }
    }

    /**
     * Reads the version code lazily under the client's monitor and then compares it; for example,
     * with 105 installed, a check against 103 passes and a check against 20006400 fails.
     */
    private boolean isVersionAtLeast(int version) {
        synchronized (this) {
            if (launchServiceVersion == -1) {
                launchServiceVersion = getLaunchVersionCode();
            }
            if (launchServiceVersion >= version) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDisconnected() {
        // Clearing the cache makes the next version check read the installed package again.
        launchServiceVersion = -1;
        // Removing the lifecycle callbacks stops foreground tracking until onConnected installs
        // them again.
        if (lifecycleCallbacks != null) {
            Application app = (Application) AppContext.getContext().getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    @Override
    protected void onRetry(int retryTimes) {
    }

    /**
     * Throws if the client is not connected or params is null, and drops the params without error
     * when the launch package is older than version 103.
     */
    public void sendParams(JsMessage params) {
        if (!isConnected()) {
            throw new IllegalAccessError(" launch service not ready!");
        }

        if (params == null) {
            throw new NullPointerException("params info is null!");
        }

        if (!isVersionAtLeast(103)) {
            return;
        }

        try {
            LaunchService service = getService();
            if (service == null) {
                return;
            }
            // Each send takes two transactions: a blocking getNextId, then sendParams carrying
            // that id.
            int id = service.getNextId();
            service.sendParams(id, params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling again once connected does nothing; handler and context are set before connect
     * because onConnected reads the version through context and incoming params need the handler.
     */
    public void init(Context context) {
        StringUtils.ensureInit();
        if (isConnected()) {
            return;
        }

        handler = new Handler(Looper.getMainLooper(), handlerCallback);
        this.context = context.getApplicationContext();
        connect(context);
    }

    @Override
    protected LaunchService onConnected(IBinder binder) throws RemoteException {
        LaunchService remote = LaunchService.LaunchServiceStub.asInterface(binder);
        launchServiceVersion = getLaunchVersionCode();
        // Packages at version 20006400 or above get the registration that carries flags, here 2;
        // older ones get the plain registration.
        if (launchServiceVersion >= 20006400) {
            int id = remote.getNextId();
            remote.registerClientWithFlags(id, binderCallback, 2);
        } else {
            int id = remote.getNextId();
            remote.registerClient(id, binderCallback);
        }

        // The null check stops a reconnect from registering a second set of callbacks;
        // onDisconnected resets the field.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    updateTopActivity(activity, true);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    updateTopActivity(activity, false);
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
            Application app = (Application) AppContext.getContext().getApplicationContext();
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // Reports whether an activity is tracked at connect time; fireTopActivityChange sends it
        // only if its version and state checks pass.
        fireTopActivityChange(topActivity != null);

        return remote;
    }
}
