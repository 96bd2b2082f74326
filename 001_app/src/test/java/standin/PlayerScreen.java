package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.player.base.app.ScreenManager;

/**
 * A player bound to a screen: the server app stand-in with its "screen" module (screen info with
 * this id, config JSON) and "im" module, connected, and ScreenManager started until it has the
 * screen info.
 */
public class PlayerScreen {
    public final ServerModules.Screen screen;
    public final ServerModules.Im im = new ServerModules.Im();

    public PlayerScreen(long id, String screenJson, String configJson) {
        screen = new ServerModules.Screen(screenJson != null ? screenJson : "{\"id\":" + id + ",\"name\":\"screen-" + id + "\",\"key\":\"key-" + id + "\",\"bind\":true}");
        if (configJson != null) screen.screenString = configJson;
    }

    /** Connects and waits up to 5 s for ScreenManager to know the screen. */
    public PlayerScreen ready(Application app) throws InterruptedException {
        ServerAppStandIn.modules.put("screen", screen);
        ServerAppStandIn.modules.put("im", im);
        ServerAppStandIn.connect(app);
        ScreenManager manager = ScreenManager.getInstance();
        manager.start();
        long end = System.currentTimeMillis() + 15000;
        while (manager.getScreenInfo() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }
}
