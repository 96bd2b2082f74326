package ashy.earl.torralix_page.core;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsazo.shell.CommandRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import app.rensavel.ChannelManager;
import ashy.earl.torralix_page.normal.player.BasePageScheduler;
import torralix.TorralixGroupStandIn;
import torralix.TorralixPlayList;

/**
 * Page sync as the main screen runs it when it leads the group: its "normal" page player goes to
 * the page manager, the other screen of the group answers on the wire (messages 51 to 59), and
 * the shell's "page" command shows the play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class TorralixPageManagerTest {
    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    @Test
    public void leaderPlaysAPageOnTheOtherScreen() throws Exception {
        PageLeaderStandIn leader = new PageLeaderStandIn();
        BasePageScheduler[] pages = new BasePageScheduler[1];
        leader.start(TorralixGroupStandIn.taskAnswer(77, 5, PageLeaderStandIn.SCREEN, PEER),
                t -> t.groupId == 77 && t.version == 5, () -> new PageItem[]{
                        pages[0] = new BasePageScheduler(null, "pages", "pages", ChannelManager.getInstance())});
        PageLeaderStandIn.Peer peer = leader.peer;
        // The other screen may play "normal" and has the page's picture cached.
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));
        peer.send(51, new JSONObject().put("playerName", "normal").put("scheduler", "pages")
                .put("cache", new JSONArray().put(new JSONObject().put("uri", "image_5").put("state", 1))));

        // A 2 s page whose one tile is the other screen, showing picture 5; the list plays once.
        TorralixPlayList.PlayPage page = new TorralixPlayList.PlayPage(1, 2000, Collections.singletonList(
                new TorralixPlayList.PlayTile(PEER, 1, Collections.singletonList(
                        new TorralixPlayList.SectionInfo(5, "image", 2000)))));
        pages[0].playPages(Collections.singletonList(page), 1, 0, "test");

        // 53: the other screen is asked to prepare its part.
        waitFor("prepare", () -> peer.last(53) != null);
        JSONObject prepare = peer.last(53);
        assertEquals("normal", prepare.getString("playerName"));
        assertEquals("pages", prepare.getString("scheduler"));
        assertEquals(5, prepare.getLong("id"));
        assertEquals("image", prepare.getString("type"));
        int session = prepare.getInt("session");

        // Prepared there: 55 switches it to the page, and once switched 56 starts it.
        peer.state(session, "preparing");
        peer.state(session, "prepared");
        waitFor("switch", () -> peer.last(55) != null);
        assertEquals(session, peer.last(55).getInt("session"));
        assertEquals("alpha", peer.last(55).getString("style"));
        assertEquals(600, peer.last(55).getLong("duration"));
        assertEquals(0, peer.count(56));
        peer.state(session, "switched");
        waitFor("start", () -> peer.last(56) != null);
        assertEquals(session, peer.last(56).getInt("session"));

        // The shell's "page" command dumps the group and the page now playing ([+]).
        String dump = CommandRegistry.getInstance().execute("page", "c1");
        assertTrue(dump, dump.contains("Group 77") && dump.contains("dump for normal") && dump.contains("[+]"));

        // The list plays once: the next round's prepare (the same page, asked ahead of the end) is
        // stopped, and at the page's end 58 stops the other screen's part.
        waitFor("stop", () -> peer.has(58, session));
        assertEquals(peer.pageMessages(), 2, peer.count(53));
        int next = peer.last(53).getInt("session");
        assertTrue(peer.pageMessages(), next != session && peer.has(58, next));
        assertFalse(peer.has(56, next));

        // Leaving the front: 59 tells every screen, and this screen's player activity finishes.
        leader.manager.broadcastFlag(false);
        waitFor("in front", () -> peer.last(59) != null);
        assertFalse(peer.last(59).getBoolean("inFront"));
        waitFor("activity finished", () -> leader.activity.isFinishing());
        leader.stop();
    }
}
