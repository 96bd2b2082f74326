package app.demo;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.startCaches;

import android.app.Application;
import android.os.Looper;

import app.cache2.CacheManager2;
import com.dorsazo.player.base.app.CacheReporter;
import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.core.PageLeaderStandIn;
import ashy.earl.torralix_page.normal.player.NormalPagePlayer;
import com.dorsazo.shell.CommandRegistry;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import torralix.TorralixGroupStandIn;
import torralix.content.TorralixContentSource;
import trigger.TriggerManager;

/**
 * F8: FspDemoManager as DorsazoApp starts it, its page scheduler in the "normal" page player. The
 * shell "fsp add" maps an NFC key to a page; an "nfc" event on the trigger bus enters that page,
 * and a key mapped to no page leaves the NFC page (both kept in "fsp history").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class FspDemoManagerTest {
    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    private static String shell(String line) {
        return CommandRegistry.getInstance().execute(line, "console-1");
    }

    @Test
    public void nfcEventEntersTheMappedPageAndAnUnmappedKeyExits() throws Exception {
        PageLeaderStandIn leader = new PageLeaderStandIn();
        leader.start(TorralixGroupStandIn.taskAnswer(77, 6, SCREEN, PEER), t -> t.groupId == 77 && t.version == 6,
                () -> new PageItem[]{FspDemoManager.getInstance().getScheduler(),
                        NormalPagePlayer.getInstance().getScheduler(), NormalPagePlayer.getInstance().getGapScheduler(),
                        NormalPagePlayer.getInstance().getChannelPlayer()});
        Application app = RuntimeEnvironment.getApplication();
        startCaches(app);
        waitFor("caches", () -> CacheManager2.getInstance().isInited());
        CacheReporter.getInstance().start();
        TorralixContentSource.getDefault().start();
        NormalPagePlayer.getInstance().start();
        waitFor("page player", () -> NormalPagePlayer.getInstance().isInited());
        FspDemoManager manager = FspDemoManager.getInstance();
        manager.start();
        waitFor("fsp started", manager::isInited);

        assertTrue(shell("fsp add nfc-1 9").contains("nfc-1 -> 9"));
        // a page id that is not a number maps nothing
        shell("fsp add nfc-2 x");
        assertTrue(shell("fsp list").contains("Total 1 nfc-pages"));

        TriggerManager.getInstance().dispatch("nfc", new JSONObject().put("type", "nfc").put("label", "nfc-1"));
        // another event type is not an NFC key
        TriggerManager.getInstance().dispatch("click", new JSONObject().put("type", "click").put("label", "nfc-3"));
        TriggerManager.getInstance().dispatch("nfc", new JSONObject().put("type", "nfc").put("label", "nfc-2"));
        shadowOf(Looper.getMainLooper()).idle();

        String history = shell("fsp history");
        assertTrue(history, history.contains("Total 2 history"));
        assertTrue(history, history.contains("Enter page 9 by nfc: nfc-1"));
        assertTrue(history, history.contains("No page for nfc-2, exit..."));
        assertTrue(history, !history.contains("nfc-3"));
        leader.stop();
    }
}
