package app.net;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dorsazo.player.base.app.AppContext;

/**
 * The process's Wi-Fi multicast lock, counted: the first acquire takes the system lock so that
 * multicast packets reach the app, and the release that balances the last acquire lets it go.
 */
public class MulticastLock {
    private static final MulticastLock sInstance = new MulticastLock();

    private WifiManager.MulticastLock lock;
    private int count;

    public static MulticastLock getInstance() {
        return sInstance;
    }

    public synchronized void acquire(String reason) {
        if (count++ > 0) return;
        WifiManager wifi = (WifiManager) AppContext.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return;
        lock = wifi.createMulticastLock(reason != null ? reason : "multicast");
        lock.setReferenceCounted(false);
        lock.acquire();
    }

    public synchronized void release() {
        if (count == 0) return;
        if (--count > 0) return;
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    public synchronized boolean isHeld() {
        return lock != null && lock.isHeld();
    }
}
