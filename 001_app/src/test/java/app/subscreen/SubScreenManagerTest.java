package app.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.core.ObserverList;
import app.im.ImClient;

import standin.PlayerScreen;

/**
 * N7: SubScreenManager as DorsazoApp starts it builds the players' subsystems of each sub screen
 * the server names (its play data, channel, pages, ...) and stops and drops them when the server's
 * screen info no longer names it, with the players and data helpers that were started for it.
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

        // A second sub screen comes and goes: nothing that was started for it stays listening.
        int imListeners = imListeners();
        int playerListeners = playerListeners();
        serverNames(player, "[{\"id\":7,\"key\":\"sub-7\",\"displayNum\":1},{\"id\":8,\"key\":\"sub-8\",\"displayNum\":2}]");
        waitFor("sub screen 8", () -> has(registry, 8));
        serverNames(player, "[{\"id\":7,\"key\":\"sub-7\",\"displayNum\":1}]");
        waitFor("sub screen 8 dropped", () -> !has(registry, 8));
        assertEquals(imListeners, imListeners());
        assertEquals(playerListeners, playerListeners());

        // The server's screen info names no sub screen any more: its subsystems are stopped and gone.
        serverNames(player, "[]");
        waitFor("sub screen 7 dropped", () -> !has(registry, 7));
    }

    private static void serverNames(PlayerScreen player, String subScreens) throws Exception {
        player.screen.screenInfo = "{\"id\":42,\"key\":\"key-42\",\"bind\":true,\"subScreenInfos\":" + subScreens + "}";
        player.screen.callback.onScreenInfoChanged(player.screen.screenInfo, player.screen.screenString);
    }

    private static boolean has(ScreenSubsystemRegistry registry, long screenId) {
        try {
            return registry.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.normalData) != null;
        } catch (RuntimeException gone) {
            return false;
        }
    }

    private static int playerListeners() {
        SecondScreenManager screens = SecondScreenManager.getInstance();
        return ((ObserverList<?>) ReflectionHelpers.getField(screens, "itemPlayerListeners")).size()
                + ((ObserverList<?>) ReflectionHelpers.getField(screens, "coverPlayerListeners")).size();
    }

    private static int imListeners() {
        int n = 0;
        for (Object ignored : (Iterable<?>) ReflectionHelpers.getField(ImClient.getInstance(), "listeners")) n++;
        return n;
    }
}
