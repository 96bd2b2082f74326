package ashy.earl.torralix_page.core;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;
import static support.TestSupport.shell;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import app.cover2.Section;
import com.dorsazo.shell.CommandRegistry;
import app.rensavel.ChannelManager;
import ashy.earl.torralix_page.normal.player.BasePageScheduler;
import ashy.earl.torralix_page.normal.player.NormalPagePlayer;
import standin.ServerModules;
import torralix.TorralixGroupStandIn;
import torralix.TorralixPlayList;
import torralix.content.TorralixContents;

/**
 * The rules the leader's page sync rests on: every screen of the group must be ok to play before
 * a page starts anywhere, and a screen that can't make its part (here the leader's own screen,
 * through its follower side) fails the page for the whole group. The shell's "page checkin"
 * reports the group's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class PageSyncRulesTest {
    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    private PageLeaderStandIn leader;
    private BasePageScheduler pages;

    /** The leader, and the other screen with picture 5 cached. */
    private PageLeaderStandIn.Peer startLeader() throws Exception {
        leader = new PageLeaderStandIn();
        leader.start(TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER), t -> t.groupId == 77 && t.version == 5,
                () -> new PageItem[]{pages = new BasePageScheduler(null, "pages", "pages", ChannelManager.getInstance())});
        leader.peer.send(51, new JSONObject().put("playerName", "normal").put("scheduler", "pages")
                .put("cache", new JSONArray().put(new JSONObject().put("uri", "image_5").put("state", 1))));
        return leader.peer;
    }

    @Test
    public void noPageStartsUntilEveryScreenMayPlay() throws Exception {
        PageLeaderStandIn.Peer peer = startLeader();
        TorralixPlayList.PlayPage page = new TorralixPlayList.PlayPage(1, 2000, Collections.singletonList(
                new TorralixPlayList.PlayTile(PEER, 1, Collections.singletonList(
                        new TorralixPlayList.SectionInfo(5, "image", 2000)))));
        pages.playPages(Collections.singletonList(page), "test");
        // The other screen's player is in the background: nothing is prepared anywhere.
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", false).put("breakBy", "other-app"));
        waitFor("ok play seen", () -> leader.manager.getListener().getPageRecord(PEER)
                .allowedFlags.containsKey("normal"));
        TorralixGroupStandIn.idleFor(500);
        assertEquals(peer.pageMessages(), 0, peer.count(53));

        // Back in front: the page is prepared on it.
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));
        waitFor("prepare", () -> peer.last(53) != null);
        assertEquals(5, peer.last(53).getLong("id"));
        leader.stop();
    }

    @Test
    public void aScreenThatCantPlayItsPartStopsThePageOnTheOthers() throws Exception {
        PageLeaderStandIn.Peer peer = startLeader();
        // This screen's part is an animation (lottie 8), which the page scheduler has content for
        // (nothing to cache) but no item to play it with.
        Section section = new Section(0, null, 0, "", "lottie", 8, "e8", 0, null, null, 2f, 1, null, 0, 0,
                null, false, 0, 0, null, null, null);
        pages.setContents(Collections.singletonList(new TorralixContents.TorralixContent(4, 0, 8, "lottie", 2f,
                "e8", null, section, null, 0, 0)));
        TorralixPlayList.PlayPage page = new TorralixPlayList.PlayPage(2, 2000, Arrays.asList(
                new TorralixPlayList.PlayTile(SCREEN, 1, Collections.singletonList(new TorralixPlayList.SectionInfo(8, "lottie", 2000))),
                new TorralixPlayList.PlayTile(PEER, 1, Collections.singletonList(new TorralixPlayList.SectionInfo(5, "image", 2000)))));
        pages.playPages(Collections.singletonList(page), 1, 0, "test");
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));

        // Both screens are asked (53); this one answers with an error, so the other one's part is
        // stopped (58) before any switch.
        waitFor("prepare", () -> peer.last(53) != null);
        int session = peer.last(53).getInt("session");
        peer.state(session, "preparing");
        waitFor("stop", () -> peer.has(58, session));
        assertFalse(peer.pageMessages(), peer.has(55, session));
        leader.stop();
    }

    @Test
    public void pageCheckinReportsTheGroupAsItsServer() throws Exception {
        // the shell is in the stand-in before the group's start binds the server (again)
        ServerModules.Shell console = shell(initApp(false));
        startLeader();
        NormalPagePlayer.getInstance();  // made at startup, as DorsazoApp makes it

        // The report is built in two steps (live state, then the stored page errors) and sent
        // when both are done: with the command's reply if that quick, or later to the console.
        String reply = CommandRegistry.getInstance().execute("page checkin -ss s1", "c1");
        waitFor("report", () -> !reply.trim().isEmpty() || !console.shown.isEmpty());
        JSONObject report = new JSONObject(reply.trim().isEmpty() ? console.shown.get(0).trim() : reply.trim());
        assertEquals("s1", report.getString("session"));
        assertEquals("joined", report.getString("groupState"));
        assertEquals("server", report.getString("clientType"));
        assertEquals(2, report.getJSONArray("layout").length());
        assertEquals(0, report.getJSONArray("historyError").length());
        leader.stop();
    }
}
