package ashy.earl.scale_call;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.cache2.CacheManager2;
import app.recommend.RecommendController;
import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.core.PageLeaderStandIn;
import com.dorsazo.player.base.app.AppBase;
import ipc.aidl.PlayTaskManager;
import torralix.TorralixChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import torralix.TorralixGroupStandIn;

/**
 * F18: ScaleCall on the second screen of a two-screen wall (this screen index 1, the other index
 * 2), started as DorsazoApp starts it: when the screen config turns "demo_call" on, it asks the
 * first screen for its numbers ("refresh-call-data" on the group channel), and the first screen's
 * "call-data" puts the call wall on its scheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class ScaleCallTest {
    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    private static String dump(ScaleCall call) {
        StringBuilder sb = new StringBuilder();
        call.getScheduler().dumpPlayList(sb, "");
        return sb.toString();
    }

    @Test
    public void secondScreenAsksTheFirstForCallDataAndShowsTheWall() throws Exception {
        PageLeaderStandIn leader = new PageLeaderStandIn();
        leader.start(TorralixGroupStandIn.taskAnswer(77, 6, SCREEN, PEER), t -> t.groupId == 77 && t.version == 6,
                () -> new PageItem[0]);
        // the managers ScaleCall waits for but doesn't use here are up, as they are in the app by now
        for (AppBase ready : new AppBase[]{CacheManager2.getInstance(), PlayTaskManager.getInstance(),
                RecommendController.getInstance()}) {
            ReflectionHelpers.callInstanceMethod(AppBase.class, ready, "markInited");
        }
        ScaleCall call = ScaleCall.getInstance();
        call.start();
        waitFor("layout", () -> TorralixChannel.getInstance().getLayoutList().size() == 2);
        assertEquals("no-item", dump(call));

        leader.group.screen.screen.callback.onConfigChanged(
                "{\"configs\":{\"demo_call\":\"{\\\"enable\\\":1,\\\"style\\\":\\\"kfc\\\"}\"}}");
        PageLeaderStandIn.Peer peer = leader.peer;
        waitFor("refresh asked", () -> peer.last(161) != null);
        assertEquals("refresh-call-data", new JSONObject(peer.last(161).getString("msg")).getString("cmd"));

        String callData = new JSONObject().put("cmd", "call-data").put("token", 0).put("span", 2).put("enable", true)
                .put("list1", new JSONArray().put("A001")).put("list2", new JSONArray().put("A002"))
                .put("list3", new JSONArray()).toString();
        peer.send(161, new JSONObject().put("msg", callData).put("at", 0).put("toIds", new JSONArray().put(SCREEN))
                .put("from", 0));
        waitFor("wall scheduled", () -> !dump(call).equals("no-item"));
        assertTrue(dump(call), dump(call).contains("ScaleCallItem"));
        leader.stop();
    }
}
