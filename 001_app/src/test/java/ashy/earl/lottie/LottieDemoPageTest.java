package ashy.earl.lottie;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.core.PageLeaderStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import torralix.TorralixGroupStandIn;

/**
 * F15: LottieDemoPage started as DorsazoApp starts it, its page scheduler in a page player of the
 * group's leader: an IM text "luckin:{animation, image}" plays that demo lottie (animation_5 with
 * sell_2 is lottie 1003) on the other screen; a pair it doesn't know plays nothing.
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
}
