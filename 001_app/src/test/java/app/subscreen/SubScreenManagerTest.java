package app.subscreen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PlayerScreen;

/**
 * N7: SubScreenManager as DorsazoApp starts it builds the players' subsystems of each sub screen
 * the server names (its play data, channel, pages, ...) and stops and drops them when the server's
 * screen info no longer names it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubScreenManagerTest {

    @Test
    public void subScreensOfTheScreenInfoGetTheirSubsystemsUntilTheServerDropsThem() throws Exception {
        Application app = initApp(false);
        PlayerScreen player = new PlayerScreen(42, "{\"id\":42,\"key\":\"key-42\",\"bind\":true,"
                + "\"subScreenInfos\":[{\"id\":7,\"key\":\"sub-7\",\"displayNum\":1}]}", null).ready(app);

        SubScreenManager manager = SubScreenManager.getInstance();
        manager.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isInited());
        ScreenSubsystemRegistry registry = ScreenSubsystemRegistry.getInstance();
        assertNotNull(registry.getSubSystem(7, ScreenSubsystemRegistry.SubSystem.normalData));
        assertNotNull(registry.getSubSystem(7, ScreenSubsystemRegistry.SubSystem.channel));
        assertNotNull(registry.getSubSystem(7, ScreenSubsystemRegistry.SubSystem.page));

        // The server's screen info names no sub screen any more: its subsystems are stopped and gone.
        player.screen.screenInfo = "{\"id\":42,\"key\":\"key-42\",\"bind\":true}";
        player.screen.callback.onScreenInfoChanged(player.screen.screenInfo, player.screen.screenString);
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                registry.getSubSystem(7, ScreenSubsystemRegistry.SubSystem.normalData);
            } catch (RuntimeException gone) {
                break;
            }
            if (System.currentTimeMillis() > end) fail("sub screen 7 still has its subsystems");
            Thread.sleep(10);
        }
    }
}
