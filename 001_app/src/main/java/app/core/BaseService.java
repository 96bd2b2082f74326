package app.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dorsazo.player.base.app.AppContext;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client of a service that another app exports (or this app, when built with a Context): binds it
 * by package and class name with bindService, turns the binder into the service interface, and
 * binds again when the service dies, fails while being set up, or its package is updated.
 * <p>
 * States: 1 disconnected, 2 connecting, 3 connected, 4 package not installed, 5 package signed with
 * another certificate, 6 bindService refused (no such service), 7 the service failed while being
 * set up. Waiters on the client's monitor are woken on every state change.
 * <p>
 * Clients name their hooks differently. To turn the binder into the interface, a client overrides
 * one of createInterface, createServiceInterface, toService, wrapBinder, bindRemote,
 * onBinderConnected, onServiceBound, asFaceService and onConnected(IBinder). A lost connection
 * calls onBinderDisconnected, onDisconnected, onServiceDied and onServiceLost; a state change calls
 * onStateChanged, onStatusChanged and onLevel with the new state. Hooks run on the main thread.
 */
public abstract class BaseService<T> {
    public interface StateListener {
        void onStateChanged(int state);
    }

    /** Told when the service's package is installed, updated or removed. */
    public interface ServerPackageListener {
        void onServerPackageChanged();
    }

    /** Told when a sync client's sync state changes. */
    public interface SyncListener {
        void onSyncStateChanged();
    }

    private static final long RETRY_DELAY_MS = 5000;

    protected final TaskExecutor taskExecutor = TaskExecutor.main();
    protected final TaskExecutor mMainLoop = taskExecutor;

    private final String packageName;
    private final String className;
    private final String tag;
    private final String name;
    private final Signature signature;
    private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ServerPackageListener> packageListeners = new CopyOnWriteArrayList<>();
    private Context context;
    private boolean active;
    private boolean bound;
    private int state = 1;
    private T service;
    private int retryTimes;
    private Task retryTask;

    protected BaseService(String packageName, String className, String tag) {
        this(packageName, className, tag, tag, null);
    }

    /** With a signature, the service's package must be signed with it. */
    protected BaseService(String packageName, String className, String tag, String name, Signature signature) {
        this.packageName = packageName;
        this.className = className;
        this.tag = tag;
        this.name = name;
        this.signature = signature;
    }

    /** A service of this app. */
    protected BaseService(Context context, String className, String tag) {
        this(context.getPackageName(), className, tag, tag, null);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            onBound(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // The binding stays; the system connects again once the service runs again.
            onLost();
            setState(2);
        }

        @Override
        public void onBindingDied(ComponentName component) {
            onLost();
            unbindQuietly();
            setState(2);
            scheduleRetry();
        }

        @Override
        public void onNullBinding(ComponentName component) {
            setState(6);
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getData() == null || !packageName.equals(intent.getData().getSchemeSpecificPart())) return;
            // An update sends removed and added with EXTRA_REPLACING, then replaced: act once.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    && !Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) return;
            if (active) {
                onLost();
                unbindQuietly();
                doBind();
            }
            // Told after binding again, so the new state already shows e.g. a refused bind.
            for (ServerPackageListener listener : packageListeners) {
                listener.onServerPackageChanged();
            }
        }
    };

    public void init(Context context) {
        connect(context);
    }

    public void connect(Context context) {
        bind(context);
    }

    protected void install(Context context) {
        bind(context);
    }

    protected boolean isInstalled() {
        return context != null;
    }

    /** Binds the service unless asked already; the client then stays bound until unbind. */
    public void bind(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            this.context.registerReceiver(packageReceiver, filter);
        }
        if (active) return;
        active = true;
        doBind();
    }

    public void unbind() {
        active = false;
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
        onLost();
        unbindQuietly();
        setState(1);
    }

    public void disconnect() {
        unbind();
    }

    private void doBind() {
        PackageInfo info = getPackageInfo(PackageManager.GET_SIGNATURES);
        if (info == null) {
            setState(4);
            return;
        }
        if (signature != null && (info.signatures == null || !Arrays.asList(info.signatures).contains(signature))) {
            setState(5);
            return;
        }
        Intent intent = new Intent().setClassName(packageName, className);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        setState(bound ? 2 : 6);
    }

    private void unbindQuietly() {
        if (!bound) return;
        bound = false;
        context.unbindService(connection);
    }

    private void onBound(IBinder binder) {
        T s;
        try {
            s = createInterface(binder);
        } catch (RemoteException e) {
            Log.w(tag, name + "~ service failed while connecting", e);
            unbindQuietly();
            setState(7);
            scheduleRetry();
            return;
        }
        synchronized (this) {
            service = s;
        }
        retryTimes = 0;
        PackageInfo info = getPackageInfo(0);
        if (info != null) onServiceVersionChanged(info.versionCode);
        setState(3);
        onConnected();
        onServiceReady();
    }

    private void onLost() {
        synchronized (this) {
            if (service == null) return;
            service = null;
        }
        onBinderDisconnected();
        onDisconnected();
        onServiceDied();
        onServiceLost();
    }

    private void scheduleRetry() {
        if (retryTask != null) return;
        retryTask = taskExecutor.postDelayed(new Task() {
            @Override
            public void run() {
                retryTask = null;
                if (!active || getState() == 3) return;
                onRetry(++retryTimes);
                unbindQuietly();
                doBind();
            }
        }, RETRY_DELAY_MS);
    }

    private void setState(int newState) {
        synchronized (this) {
            if (state == newState) return;
            state = newState;
            notifyAll();
        }
        Log.d(tag, name + "~ state: " + stateToString(newState));
        onStateChanged(newState);
        onStatusChanged(newState);
        onLevel(newState);
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(newState);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public int bindState() {
        return getState();
    }

    public boolean isConnected() {
        return getState() == 3;
    }

    /** The service interface while connected, else null. */
    public synchronized T getService() {
        return service;
    }

    public T getServiceInterface() { return getService(); }
    public T binder() { return getService(); }
    public T currentService() { return getService(); }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void addListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public void addServerPackageListener(ServerPackageListener listener) {
        packageListeners.add(listener);
    }

    /** The service package's info, or null when it is not installed. */
    protected PackageInfo getPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** This app's version code, which clients send to services that check it. */
    protected int getClientVersionCode() {
        return AppContext.getVersionCode();
    }

    public static String stateToString(int state) {
        switch (state) {
            case 1: return "disconnected";
            case 2: return "connecting";
            case 3: return "connected";
            case 4: return "not-installed";
            case 5: return "signature-mismatch";
            case 6: return "bind-failed";
            case 7: return "error";
            default: return "unknow-" + state;
        }
    }

    public static String stateName(int state) {
        return stateToString(state);
    }

    // Binder to interface; a client overrides one of these (see the class comment).
    protected T createInterface(IBinder binder) throws RemoteException { return createServiceInterface(binder); }
    protected T createServiceInterface(IBinder binder) throws RemoteException { return toService(binder); }
    protected T toService(IBinder binder) throws RemoteException { return wrapBinder(binder); }
    protected T wrapBinder(IBinder binder) throws RemoteException { return bindRemote(binder); }
    protected T bindRemote(IBinder binder) throws RemoteException { return onBinderConnected(binder); }
    protected T onBinderConnected(IBinder binder) throws RemoteException { return onServiceBound(binder); }
    protected T onServiceBound(IBinder binder) throws RemoteException { return asFaceService(binder); }
    protected T asFaceService(IBinder binder) throws RemoteException { return onConnected(binder); }

    protected T onConnected(IBinder binder) throws RemoteException {
        throw new UnsupportedOperationException(getClass().getName() + " turns no binder into its interface");
    }

    protected void onConnected() { }
    protected void onServiceReady() { }
    protected void onServiceVersionChanged(int serviceVersion) { }
    protected void onRetry(int retryTimes) { }
    protected void onBinderDisconnected() { }
    protected void onDisconnected() { }
    protected void onServiceDied() { }
    protected void onServiceLost() { }
    protected void onStateChanged(int state) { }
    protected void onStatusChanged(int state) { }
    protected void onLevel(int state) { }
}
