package touch;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppBase;

/**
 * Started by DorsazoApp's main-process start; waits for no other manager, and is inited once
 * started, so managers that wait for it can run.
 */
public class TouchController extends AppBase {
    private static TouchController instance;

    public static synchronized TouchController getInstance() {
        if (instance == null) {
            instance = new TouchController();
        }
        return instance;
    }

    @Override
    protected void init() {
        Logger2.debugFormat("app", "%s~ started", "TouchController");
        markInited();
    }
}
