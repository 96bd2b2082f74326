package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import app.dorsazo.client.HistoryStore;

import com.dorsazo.data.ConfigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * N4: the screen info, on/offs and configs of the server app's "screen" module reach ScreenClient
 * (IpcScreenImpl), its listeners, and its store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenClientTest {

    @Test
    public void screenDataFromServerIsKeptAndPersisted() throws Exception {
        Application app = initApp(true);
        ServerModules.Screen screen = new ServerModules.Screen();
        screen.screenInfo = "{\"id\":42,\"name\":\"lobby\",\"shopId\":7}";
        screen.screenString = "raw-42";
        screen.onOffs = "[{\"on\":\"08:00\",\"off\":\"22:00\",\"days\":[1,2,3]}]";
        screen.fetchState = "{\"status\":\"ok\"}";
        screen.configInfo = "{\"configs\":{\"color_filter\":\"{\\\"level\\\":2}\"}}";
        ServerAppStandIn.modules.put("screen", screen);
        ServerAppStandIn.connect(app);

        ScreenClient client = ScreenClient.getInstance();
        List<String> configs = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        while ((client.getScreenInfo() == null || client.getConfigInfo() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        client.addConfigListener(new ConfigObserver() {
            @Override
            public void onConfigChanged(ConfigInfo config) {
                configs.add(config.configs.toString());
            }

            @Override
            public void onConfigExtraInfo(String key, String info) {
                configs.add(key + "=" + info);
            }
        });

        assertEquals(42L, client.getScreenInfo().id);
        assertEquals("lobby", client.getScreenInfo().name);
        assertEquals("raw-42", client.getScreenString());
        assertEquals(2, client.getConfigInfo().get("color_filter").getInt("level"));
        assertNotNull(HistoryStore.getInstance().getString("screenclient_screen_info"));
        assertTrue(HistoryStore.getInstance().getString("screenclient_onoffs").contains("08:00"));

        screen.callback.onConfigChanged("{\"configs\":{\"shop_info\":\"{}\"}}");
        screen.callback.onConfigExtraInfo("demo", "{\"x\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, configs.size());
        assertEquals("{shop_info={}}", configs.get(0));
        assertEquals("demo={\"x\":1}", configs.get(1));
    }
}
