package demo;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppBase;

/**
 * Started by DorsazoApp's main-process start; waits for no other manager, and is inited once
 * started, so managers that wait for it can run.
 */
public class DemoSupport extends AppBase {
    private static DemoSupport instance;

    public static synchronized DemoSupport getInstance() {
        if (instance == null) {
            instance = new DemoSupport();
        }
        return instance;
    }

    @Override
    protected void init() {
        Logger2.debugFormat("app", "%s~ started", "DemoSupport");
        markInited();
    }
}
