/*
 * Tracks whether a network is active, along with its type name and extra info, and tells
 * registered listeners when any of the three changes. A process-wide instance reads the state from
 * ConnectivityManager when it is created. After that, refreshNetwork runs on each connectivity
 * broadcast and on a delayed recheck while disconnected. The fields are written under the object's
 * lock and read through the synchronized getters. The broadcast receiver is registered only while
 * at least one listener exists.
 */
package app.core;

import android.util.Log;
import com.dorsazo.player.base.app.AppContext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Iterator;
import java.util.Objects;

public class NetworkMonitor {

    private static volatile NetworkMonitor instance;
    private boolean connected;
    private ConnectivityManager connectivityManager;
    private Context context;
    private String extraInfo;
    private Handler handler;
    private ObserverList listeners;
    private boolean pendingRecheck;
    private BroadcastReceiver receiver;
    private boolean registered;
    private String typeName;

    public static interface NetworkChangeListener {
        public void onNetworkChanged(boolean enable, String typeName, String extraInfo);
    }

    /**
     * The "unset" placeholders and connected = true make the first refreshNetwork call normally
     * see a change and record the real state. That call runs on whichever thread first calls
     * getInstance.
     */
    private NetworkMonitor(Context context) {
        super();
        this.typeName = "unset";
        this.extraInfo = "unset";
        this.connected = true;
        this.context = null;
        this.connectivityManager = null;
        this.listeners = new ObserverList();
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkMonitor.this.refreshNetwork();
            }
        };
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                pendingRecheck = false;
                refreshNetwork();
                return true;
            }
        });
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.updateState();
        this.refreshNetwork();
    }

    /**
     * Null-safe equality, where two nulls count as equal.
     */
    static boolean equalsSafe(Object leftObj, Object rightObj) {
        return Objects.equals(leftObj, rightObj);
    }

    /**
     * Creates the instance once with double-checked locking on the volatile field, using the
     * application context from AppContext.
     */
    public static NetworkMonitor getInstance() {
        if (NetworkMonitor.instance != null) {
            return NetworkMonitor.instance;
        }

        synchronized (NetworkMonitor.class) {
            if (NetworkMonitor.instance == null) {
                NetworkMonitor.instance = new NetworkMonitor(AppContext.getContext());
            }
        }

        return NetworkMonitor.instance;
    }

    private void updateState() {
        if (this.typeName != null) {
            return;
        }

        NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
        boolean connected = info != null;
        this.connected = connected;
        if (!connected) {
            return;
        }

        this.typeName = info.getTypeName();
        this.extraInfo = info.getExtraInfo();
    }

    /**
     * Compares the active network's connected flag, type name and extra info with the stored
     * values, and does nothing more when all three match. When disconnected, the type becomes null
     * but the previous extra info is kept.
     */
    private void refreshNetwork() {
        NetworkInfo netInfo = this.connectivityManager.getActiveNetworkInfo();
        boolean nowConnected = netInfo != null;
        String nowName = nowConnected ? netInfo.getExtraInfo() : this.extraInfo;
        String nowType = nowConnected ? netInfo.getTypeName() : null;

        if ((this.connected == nowConnected) && (equalsSafe(nowType, this.typeName)) && (equalsSafe(nowName, this.extraInfo))) {
            if (Logger2.isLoggable("network", Log.DEBUG)) {
                Logger2.debugFormat("network", "%s~network change - we don't care.", "networkHelper");
            }
            return;
        }

        if (Logger2.isLoggable("network", Log.DEBUG)) {
            Logger2.debugFormat("network",
                    "%s~network change, lastActive:%b, nowActive:%b, lastType:%s, nowType:%s, lastName:%s, nowName:%s", "networkHelper", this.connected, nowConnected, this.typeName, nowType, this.extraInfo, nowName);
        }

        synchronized (this) {
            this.connected = nowConnected;
            this.typeName = nowType;
            this.extraInfo = nowName;
        }
        // Cancels any queued recheck so that at most one is outstanding.
        if (this.pendingRecheck) {
            this.pendingRecheck = false;
            this.handler.removeMessages(1);
        }

        // While disconnected, check the network state again after 30 seconds.
        if (!nowConnected) {
            // Trace: losing the network queues a recheck. If the state is still unchanged after 30
            // seconds, the early return means no further recheck is queued.
            this.pendingRecheck = true;
            this.handler.sendEmptyMessageDelayed(1, 30000);
        }

        // Listeners are called outside the lock, with the new values, on the thread running this
        // refresh.
        Iterator iter = this.listeners.iterator();

        while (iter.hasNext()) {
            ((NetworkChangeListener) iter.next()).onNetworkChanged(nowConnected, nowType, nowName);
        }
    }

    /**
     * The first listener registers the receiver for connectivity changes and for an app-specific
     * check action. On Android 13 and later it is registered as not exported, so broadcasts from
     * other apps do not reach it. A duplicate listener is ignored by ObserverList.
     */
    public synchronized void addListener(NetworkChangeListener listener) {
        this.listeners.add(listener);
        if ((!this.listeners.isEmpty()) && (!this.registered)) {
            this.registered = true;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(AppContext.getPackageName() + ".action_self_network_check");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.context.registerReceiver(this.receiver, filter);
            }

            if (Logger2.isLoggable("network", Log.DEBUG)) {
                Logger2.debugFormat("network", "%s~enable network change listener.", "networkHelper");
            }
        }
    }

    public synchronized String getExtraInfo() {
        return this.extraInfo;
    }

    public synchronized String getTypeName() {
        return this.typeName;
    }

    public synchronized boolean isConnected() {
        return this.connected;
    }

    /**
     * A null listener is ignored. Removing the last listener unregisters the receiver, and a later
     * addListener registers it again.
     */
    public synchronized void removeListener(NetworkChangeListener listener) {
        if (listener == null) {
            return;
        }

        this.listeners.remove(listener);
        if ((this.listeners.isEmpty()) && (this.registered)) {
            this.registered = false;
            this.context.unregisterReceiver(this.receiver);
            if (Logger2.isLoggable("network", Log.DEBUG)) {
                Logger2.debugFormat("network", "%s~disable network change listener.", "networkHelper");
            }
        }
    }
}
