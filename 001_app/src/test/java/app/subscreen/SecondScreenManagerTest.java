package app.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.HashMap;
import java.util.Map;

import ashy.earl.player.ItemPlayer;
import dorsazo.defaultplay.FallbackScheduler;
import standin.PlayerScreen;

/**
 * N7: on a multi-screen device (persist.sys.multiscreen) with a second display, the sub screen the
 * server names gets a Presentation on that display while the host activity runs, with its own
 * item player; when the activity stops the presentation goes and the player is released, and
 * when the server drops the sub screen its presentation and player go without a crash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecondScreenManagerTest {

    @Test
    public void subScreenShowsOnTheSecondDisplayWhileTheHostActivityRuns() throws Exception {
        Application app = initApp(false);
        ShadowSystemProperties.override("persist.sys.multiscreen", "true");
        int second = ShadowDisplayManager.addDisplay("w320dp-h240dp");
        PlayerScreen screen = new PlayerScreen(42, "{\"id\":42,\"key\":\"key-42\",\"bind\":true,"
                + "\"subScreenInfos\":[{\"id\":7,\"key\":\"sub-7\",\"displayNum\":1}]}", null).ready(app);

        SecondScreenManager manager = SecondScreenManager.getInstance();
        manager.start();
        assertTrue(manager.isMultiScreenEnabled());
        Map<Long, ItemPlayer> players = new HashMap<>();
        manager.addItemPlayerListener((id, player) -> players.put(id, player));

        Activity activity = Robolectric.buildActivity(Activity.class).create().start().get();
        manager.onHostActivityCreate(activity);
        manager.onHostActivityStart(activity);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Presentation);
        assertTrue(shown.isShowing());
        assertEquals(second, ((Presentation) shown).getDisplay().getDisplayId());
        assertNotNull(players.get(7L));
        assertNotNull(manager.getSubScreenView(7));

        manager.onHostActivityStop(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        assertTrue(players.containsKey(7L));
        assertNull(players.get(7L));

        // Shown again, the sub player plays its fallback default item; then the server drops sub 7.
        manager.onHostActivityStart(activity);
        waitFor("sub 7 plays its fallback item", () -> players.get(7L) != null && players.get(7L).getPlayingItem() != null
                && players.get(7L).getPlayingItem().schedule instanceof FallbackScheduler);
        Dialog again = ShadowDialog.getLatestDialog();
        screen.screen.screenInfo = "{\"id\":42,\"key\":\"key-42\",\"bind\":true}";
        screen.screen.callback.onScreenInfoChanged(screen.screen.screenInfo, screen.screen.screenString);
        waitFor("sub 7 dropped", () -> !again.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(players.get(7L));
    }
}
