package ashy.earl.torralix_page.normal.player;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.core.PageLeaderStandIn;
import torralix.TorralixGroupStandIn;

/**
 * The "normal" page player as the app builds it from NormalPagePlayer's schedulers: the group's
 * task carries a full-day page schedule (pages 1 to 3 on the other screen), and an IM
 * "insert_page" makes page 3 the next one played instead of page 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class NormalPagePlayerTest {
    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    private static JSONObject page(long id, long section) throws Exception {
        return new JSONObject().put("page_id", id).put("duration", 3).put("tiles", new JSONArray().put(
                new JSONObject().put("screen_id", PEER).put("list", new JSONArray().put(
                        new JSONObject().put("section_id", section).put("section_type", "image").put("duration", 3)))));
    }

    @Test
    public void insertPageOverImPlaysThatPageNext() throws Exception {
        // The group's task, with a full-day schedule of two pages.
        JSONObject answer = new JSONObject(TorralixGroupStandIn.taskAnswer(77, 6, SCREEN, PEER));
        answer.getJSONArray("data").getJSONObject(0).put("vs_cs_list", new JSONArray().put(new JSONObject()
                .put("play_mode", "full_day").put("pages", new JSONArray().put(page(1, 5)).put(page(2, 6)).put(page(3, 7)))));

        PageLeaderStandIn leader = new PageLeaderStandIn();
        leader.start(answer.toString(), t -> t.groupId == 77 && t.version == 6, () -> new PageItem[]{
                NormalPagePlayer.getInstance().getScheduler(), NormalPagePlayer.getInstance().getGapScheduler(),
                NormalPagePlayer.getInstance().getChannelPlayer()});
        // Started as DorsazoApp starts it; its providers' first data (here at once, the task being
        // there already) reaches schedulers that the "normal" player holds.
        NormalPagePlayer.getInstance().start();
        PageLeaderStandIn.Peer peer = leader.peer;
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));
        peer.send(51, new JSONObject().put("playerName", "normal").put("scheduler", "fullday")
                .put("cache", new JSONArray().put(new JSONObject().put("uri", "image_5").put("state", 1))
                        .put(new JSONObject().put("uri", "image_6").put("state", 1))
                        .put(new JSONObject().put("uri", "image_7").put("state", 1))));

        // The full-day list starts with page 1 (picture 5) on the other screen.
        waitFor("prepare", () -> peer.last(53) != null);
        assertEquals("fullday", peer.last(53).getString("scheduler"));
        assertEquals(5, peer.last(53).getLong("id"));
        int first = peer.last(53).getInt("session");
        peer.state(first, "preparing");
        peer.state(first, "prepared");
        waitFor("switch", () -> peer.has(55, first));
        peer.state(first, "switched");
        waitFor("start", () -> peer.has(56, first));

        // Page 2 (picture 6) is asked ahead as the next one and is preparing there.
        waitFor("page 2 prepared ahead", () -> peer.last(53).optLong("id") == 6);
        int second = peer.last(53).getInt("session");
        peer.state(second, "preparing");

        // The server asks for page 3 over IM: page 2 is stopped and page 3 (picture 7) is next.
        leader.group.sendIm("{\"cmd\":\"insert_page\",\"insert_page\":3}");
        waitFor("page 3 prepared", () -> peer.last(53).optLong("id") == 7);
        assertTrue(peer.pageMessages(), peer.has(58, second));
        int inserted = peer.last(53).getInt("session");
        peer.state(inserted, "preparing");
        peer.state(inserted, "prepared");
        waitFor("switch to page 3", () -> peer.has(55, inserted));
        leader.stop();
    }
}
