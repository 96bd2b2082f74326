/*
 * Lazily creates one process-wide holder and, on init with a non-null Context, fills public static
 * fields with that context and the NetCore and ScreenManager singletons for other code to read.
 * These fields stay null until init runs, and a later init call overwrites them.
 */
package app.config;

import android.content.Context;

import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.ScreenManager;

public class AppManager {
    private AppManager() {
    }

    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance from any
     * thread.
     */
    private static volatile AppManager instance;
    public static NetCore netClient;
    public static Context context;

    public static ScreenManager playerState;

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        this.context = context;
        netClient = NetCore.getInstance();
        playerState = ScreenManager.getInstance();
    }

}
