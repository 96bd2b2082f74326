/*
 * Base for the client side of one named module hosted in another package. init registers the
 * module with the HostProxy that UnstableManager returns for its name. attachBinder asks the
 * remote DataHelper to initialize the module by name. onInitFinish turns the returned binder into
 * the subclass's interface through asInterface and onBind. Each state change calls onStateChanged
 * and then every StateListener. A short newest-first list of timestamped log lines is kept for
 * dump output.
 */
package app.host;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.core.Logger2;
import app.core.ObserverList;
import app.remote.DataHelper;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public abstract class ModuleProxy {
    public final String name;
    private final HostProxy host;
    /**
     * Module state values: 1 destroy, 2 initing, 3 ready, 4 error.
     */
    private int state = 1;
    private DataHelper remoteBinder;
    protected IInterface remoteInterface;
    private LinkedList logs = new LinkedList();
    private ObserverList listeners = new ObserverList();
    private boolean initialized;
    private int failCode;
    private String errorInfo;
    private UnstableManager manager;
    private Calendar calendar;

    public ModuleProxy(String name) {
        this.name = name;
        manager = UnstableManager.getInstance();
        host = manager.getHost(name);
    }

    /**
     * Unchanged states are skipped. The subclass hook runs before the listeners, which receive the
     * new state.
     */
    private void setState(int newState) {
        if (state == newState) return;
        if (Logger2.isLoggable("unstable", Log.DEBUG)) {
            Logger2.debugFormat("unstable","%s~ state changed: %s -> %s", this.name, stateToString(state), stateToString(newState));
        }
        state = newState;
        onStateChanged(state);
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StateListener) iter.next()).onStateChanged(this, newState);
        }
    }

    public boolean addListener(StateListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(StateListener listener) {
        return listeners.remove(listener);
    }

    /** Told of the module's state changes (stateToString). */
    public interface StateListener {
        void onStateChanged(ModuleProxy module, int state);
    }

    public static String stateToString(int state) {
        switch (state) {
            case 1: return "destroy";
            case 2: return "initing";
            case 3: return "ready";
            case 4: return "error";
            default: return "unknow-"+state;
        }
    }

    /**
     * Only acts after init. Unregistering detaches the binder, which sets the state to 1.
     */
    public void destroy() {
        if (!initialized) return;
        if (Logger2.isLoggable("unstable", Log.DEBUG)) {
            Logger2.debugFormat("unstable","%s~ destory", this.name);
        }
        initialized = false;
        host.unregisterModule(this);
    }

    /**
     * Entries come out newest first, because addLog pushes to the front. Prefix and suffix wrap
     * each entry when non-null.
     */
    void joinLogs(StringBuilder sb, String prefix, String suffix) {
        for (Iterator it = logs.iterator(); it.hasNext(); ) {
            if (prefix  != null) {
                sb.append(prefix);
            }
            sb.append((String) it.next());
            if (suffix != null) {
                sb.append(suffix);
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Repeated calls are ignored. The state becomes 2 before registering because registerModule
     * may call onInitFinish at once, and onInitFinish ignores calls outside state 2.
     */
    public void init() {
        if (initialized) return;
        if (Logger2.isLoggable("unstable", Log.DEBUG)) {
            Logger2.debugFormat("unstable","%s~ init", this.name);
        }
        initialized = true;
        setState(2);
        host.registerModule(this);
    }

    /**
     * Ignored unless initing. Success needs both a binder and code 0. If onBind throws, the module
     * moves to error with code 7 and the exception message.
     */
    void onInitFinish(int version, IBinder remote, int failCode, String error) {
        if (state != 2) return;
        if (Logger2.isLoggable("unstable", Log.DEBUG)) {
            Logger2.debugFormat("unstable", "%s~ initModuleFinish, version:%d, error:%s, errorInfo:%s",
                    name, version, UnstableManager.PackageState.errorToString(failCode), error);
        }
        if (remote != null && failCode == 0) {
            remoteInterface = this.asInterface(remote);
            try {
                this.onBind(remoteInterface);
                setState(3);
            } catch (RemoteException e) {
                this.failCode = 7;
                this.errorInfo = e.getMessage();
                setState(4);
            }
        } else {
            this.failCode = failCode;
            this.errorInfo = error;
            setState(4);
        }
    }

    public abstract void dump(StringBuilder sb, String prefix, String suffix);

    /**
     * Null or empty text is dropped. After each push, the oldest entry is removed once the size
     * reaches 10, so at most 9 remain. For example, 9 entries plus one push gives 10, then 9
     * again.
     */
    protected void addLog(String log) {
        if (TextUtils.isEmpty(log)) return;
        log = formatTime(System.currentTimeMillis()) + " " + log;
        logs.push(log);
        if (logs.size() >= 10) {
            logs.pollLast();
        }
    }

    /**
     * With a binder, it asks the remote to init this module and waits in state 2 for onInitFinish.
     * A RemoteException sets error without changing failCode. With null, it releases any held
     * remote module, ignoring failures, then clears the interface and returns to state 1.
     */
    void attachBinder(DataHelper binder) {
        if (binder != null) {
            try {
                binder.initModule(name);
                setState(2);
                remoteBinder = binder;
            } catch (RemoteException e) {
                setState(4);
            }
        } else {
            if (remoteBinder != null) {
                try {
                    remoteBinder.releaseModule(name);
                } catch (RemoteException e) {
                    // ignored
                }
                remoteBinder = null;
            }
            remoteInterface = null;
            setState(1);
        }
    }

    protected abstract IInterface asInterface(IBinder binder);

    protected abstract void onBind(IInterface remote) throws RemoteException;

    /**
     * Reuses one lazily created Calendar in the default time zone. The month is shifted by 1
     * because Calendar months start at 0. A time of 9:05:03 and 7 ms ends in "-09:05:03.007".
     */
    public String formatTime(long timestamp) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        Calendar c = calendar;
        c.setTimeInMillis(timestamp);
        return String.format(Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND));
    }

    protected abstract void onStateChanged(int state);
}
