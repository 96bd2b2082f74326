package convert;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppBase;

/**
 * Started by DorsazoApp's main-process start; waits for no other manager, and is inited once
 * started, so managers that wait for it can run.
 */
public class PriceConvertController extends AppBase {
    private static PriceConvertController instance;

    public static synchronized PriceConvertController getInstance() {
        if (instance == null) {
            instance = new PriceConvertController();
        }
        return instance;
    }

    @Override
    protected void init() {
        Logger2.debugFormat("app", "%s~ started", "PriceConvertController");
        markInited();
    }
}
