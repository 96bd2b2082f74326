package ashy.earl.torralix_page.core;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.resource.ResourceKey;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PositionListener;
import torralix.TorralixGroupStandIn;
import torralix.TorralixPlayList;

/**
 * The leader's own screen plays its tile of a page through its follower side: the page messages
 * reach it over the local client (53 prepare, 55 switch, 56 start) and its reports (54) go back
 * to the group, alongside the other screen on the wire.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class PageFollowerTest {
    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    /** What this screen's item went through. */
    private static final List<String> events = new CopyOnWriteArrayList<>();

    /** A picture part: a plain view, ready at once; it records its start position. */
    private static class Picture extends PlayItem implements PositionListener {
        private View view;

        Picture(long id) {
            super("picture", id);
        }

        @Override
        protected void doPrepare(FrameLayout container) {
            view = new View(container.getContext());
            container.addView(view);
            events.add("prepare:" + getData());
            reportPrepared(0);
        }

        @Override protected void doStart() { events.add("start"); }
        @Override protected void doStop() { }
        @Override protected void doRelease() { events.add("release"); }
        @Override public View getView2() { return view; }
        @Override public void onPositionChanged(long positionInUs) { events.add("position"); }
    }

    /** A page list whose parts are pictures that need no cache. */
    private static class Pictures extends PagePlaylist {
        Pictures() {
            super("pictures", "pictures");
        }

        @Override
        protected int getCacheState(ResourceKey key) {
            return 4;
        }

        @Override
        protected PlayItem onCreateItem(String type, long id) {
            return new Picture(id);
        }
    }

    @Test
    public void leaderScreenPlaysItsOwnTile() throws Exception {
        PageLeaderStandIn leader = new PageLeaderStandIn();
        Pictures pages = new Pictures();
        leader.start(TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER), t -> t.groupId == 77 && t.version == 5,
                () -> new PageItem[]{pages});
        PageLeaderStandIn.Peer peer = leader.peer;
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));
        peer.send(51, new JSONObject().put("playerName", "normal").put("scheduler", "pictures")
                .put("cache", new JSONArray().put(new JSONObject().put("uri", "image_6").put("state", 1))));
        // This screen's own cache report (51, over the local client) covers picture 5.
        pages.setContents(Collections.singletonList(new ResourceKey("image_5", "e5") { }));

        TorralixPlayList.PlayPage page = new TorralixPlayList.PlayPage(1, 3000, Arrays.asList(
                new TorralixPlayList.PlayTile(SCREEN, 1, Collections.singletonList(new TorralixPlayList.SectionInfo(5, "image", 3000))),
                new TorralixPlayList.PlayTile(PEER, 1, Collections.singletonList(new TorralixPlayList.SectionInfo(6, "image", 3000)))));
        pages.playPages(Collections.singletonList(page), 1, 0, "test");

        // 53 to both screens: this one makes and prepares its picture.
        waitFor("prepare", () -> peer.last(53) != null && events.contains("prepare:5"));
        int session = peer.last(53).getInt("session");
        peer.state(session, "preparing");
        peer.state(session, "prepared");

        // 55 switches both; this screen's switch is reported back, then 56 starts both.
        waitFor("switch", () -> peer.has(55, session));
        peer.state(session, "switched");
        waitFor("start", () -> peer.has(56, session) && events.contains("position"));
        assertTrue(events.toString(), events.contains("start"));
        assertEquals(session, leader.manager.getScheduler("normal").getPlaylist().getPlayingInfo().item.getTag());
        leader.stop();
    }
}
