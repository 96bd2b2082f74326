package ashy.earl.lottie;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.core.PageLeaderStandIn;
import ashy.earl.torralix_page.core.PagePlaylist;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import torralix.TorralixGroupStandIn;
import torralix.TorralixPlayList;

/**
 * F15: LottieDemoPage started as DorsazoApp starts it, its page scheduler in a page player of the
 * group's leader: an IM text "luckin:{animation, image}" plays that demo lottie (animation_5 with
 * sell_2 is lottie 1003) on the other screen; a pair it doesn't know plays nothing. The config's
 * demo plays its first pair on screens 1 to 4 and its second pair, if any, on the rest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class LottieDemoPageTest {
    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    @Test
    public void luckinMessagePlaysTheDemoLottieOnTheOtherScreen() throws Exception {
        PageLeaderStandIn leader = new PageLeaderStandIn();
        leader.start(TorralixGroupStandIn.taskAnswer(77, 6, SCREEN, PEER), t -> t.groupId == 77 && t.version == 6,
                () -> new PageItem[]{LottieDemoPage.getInstance().getScheduler()});
        LottieDemoPage.getInstance().start();
        PageLeaderStandIn.Peer peer = leader.peer;
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));
        peer.send(51, new JSONObject().put("playerName", "normal").put("scheduler", "LottieDemoPageScheduer")
                .put("cache", new JSONArray().put(new JSONObject().put("uri", "lottie_1003").put("state", 1))));
        TorralixGroupStandIn.idleFor(300);

        leader.group.screen.im.receive("operator", "luckin:{\"animation\":\"animation_9\",\"image\":\"sell_2\"}");
        TorralixGroupStandIn.idleFor(300);
        assertEquals(null, peer.last(53));

        leader.group.screen.im.receive("operator", "luckin:{\"animation\":\"animation_5\",\"image\":\"sell_2\"}");
        waitFor("prepare", () -> peer.last(53) != null);
        assertEquals(1003, peer.last(53).getLong("id"));
        leader.stop();
    }

    @Test
    public void configDemoWithoutASecondPairPlaysNothingPastScreenFour() throws Exception {
        // the other screen is the group's screen 5
        JSONObject answer = new JSONObject(TorralixGroupStandIn.taskAnswer(78, 7, SCREEN, PEER));
        answer.getJSONArray("data").getJSONObject(0).getJSONArray("link_screens_info").getJSONObject(1).put("screen_index", 5);
        PageLeaderStandIn leader = new PageLeaderStandIn();
        // started as the app starts it, before the group's layout comes
        leader.start(answer.toString(), t -> t.groupId == 78 && t.version == 7, () -> {
            LottieDemoPage.getInstance().start();
            return new PageItem[]{LottieDemoPage.getInstance().getScheduler()};
        });
        leader.group.screen.screen.callback.onConfigChanged("{\"configs\":{\"demo_lotties\":"
                + "\"{\\\"enable\\\":1,\\\"animation\\\":\\\"animation_5\\\",\\\"image\\\":\\\"sell_2\\\"}\"}}");
        PagePlaylist scheduler = (PagePlaylist) LottieDemoPage.getInstance().getScheduler();
        waitFor("demo page", () -> !scheduler.getPages().isEmpty() && scheduler.getPages().get(0).duration == 300_000L);
        List<Long> screens = new ArrayList<>();
        for (TorralixPlayList.PlayTile tile : scheduler.getPages().get(0).tiles) {
            screens.add(tile.screenId);
        }
        assertEquals(List.of(SCREEN), screens);

        leader.group.screen.screen.callback.onConfigChanged("{\"configs\":{}}");
        TorralixGroupStandIn.idleFor(300);
        leader.stop();
    }
}
