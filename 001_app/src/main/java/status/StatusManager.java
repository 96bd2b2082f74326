package status;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppBase;

/**
 * Started by DorsazoApp's main-process start; waits for no other manager, and is inited once
 * started, so managers that wait for it can run.
 */
public class StatusManager extends AppBase {
    private static StatusManager instance;

    public static synchronized StatusManager getInstance() {
        if (instance == null) {
            instance = new StatusManager();
        }
        return instance;
    }

    @Override
    protected void init() {
        Logger2.debugFormat("app", "%s~ started", "StatusManager");
        markInited();
    }
}
