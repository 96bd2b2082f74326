package rensavel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

import app.rensavel.ChannelManager;
import ashy.earl.player.ItemPlayer;
import ashy.earl.torralix_page.core.PageLeaderStandIn.Peer;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;

/**
 * The wall's rules when things go wrong, on the leading screen: a screen that never reports ready
 * ends the play after 5 s (prepare-timeout), a late error of an old session is ignored while one
 * of the current session stops the play (client-error).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class TorralixPlayRulesTest {
    private static final long SCREEN = 100;
    private static final long PEER = 200;

    @Test
    public void silentScreenTimesOutAndOnlyCurrentErrorsStop() throws Exception {
        TorralixPlayManagerTest.linkPort();
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        group.join(app, TorralixGroupStandIn.taskAnswer(78, 6, SCREEN, PEER), t -> t.groupId == 78 && t.version == 6);
        File picture = new File(app.getFilesDir(), "wall.png");
        Files.write(picture.toPath(), Base64.decode(TorralixPlayManagerTest.PNG_DATA, Base64.DEFAULT));

        TorralixChannel.getInstance();
        TorralixPlayManager manager = TorralixPlayManager.getInstance();
        TorralixPlayManagerTest.WallCache cache = new TorralixPlayManagerTest.WallCache(picture);
        TorralixPlayManagerTest.WallPlayer player = new TorralixPlayManagerTest.WallPlayer();
        manager.addScheduler(cache, player);
        new ItemPlayer("torralix", TorralixPlayManagerTest.container(), manager.getPlaybackSource()).start();
        manager.start();
        ChannelManager channel = ChannelManager.getInstance();
        waitFor("server mode", 10, () -> channel.isServerMode() && channel.getClient(PEER) != null
                && TorralixGroupStandIn.linkListening(channel));

        Peer peer = Peer.synced(channel, PEER, TorralixPlayManagerTest.linkPort(), IntStream.rangeClosed(1, 17).toArray());
        peer.mayPlay();
        waitFor("enter torralix", 10, () -> peer.last(11) != null);
        peer.send(11, new JSONObject().put("inTorralix", true));
        waitFor("prepare", 10, () -> peer.last(12) != null);

        // The other screen never says it is ready: 5 s on, the play stops as prepare-timeout (7)
        // and the group is let out of torralix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        waitFor("prepare timeout", 10, () -> !player.ends.isEmpty());
        assertEquals(Arrays.asList(7), player.ends);
        assertEquals(1, manager.getPlayer().getPlayState());
        waitFor("exit torralix", 10, () -> !peer.last(11).optBoolean("inTorralix"));

        // A new play: a stale error (the old session) changes nothing, the current one stops it.
        long oldSession = peer.last(12).getLong("sessionId");
        peer.send(11, new JSONObject().put("inTorralix", false));
        TorralixGroupStandIn.idleFor(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        player.startPlay(TorralixPlayManagerTest.MEDIA);
        waitFor("enter again", 10, () -> peer.last(11).optBoolean("inTorralix"));
        peer.send(11, new JSONObject().put("inTorralix", true));
        waitFor("prepare again", 10, () -> peer.last(12).optLong("sessionId") != oldSession);
        long session = peer.last(12).getLong("sessionId");
        peer.send(16, new JSONObject().put("sessionId", oldSession).put("mediaId", TorralixPlayManagerTest.MEDIA)
                .put("msg", "decoder gone").put("type", 1));
        TorralixGroupStandIn.idleFor(300);
        assertEquals(1, player.ends.size());
        assertEquals(3, manager.getPlayer().getPlayState());
        peer.send(16, new JSONObject().put("sessionId", session).put("mediaId", TorralixPlayManagerTest.MEDIA)
                .put("msg", "decoder gone").put("type", 1));
        waitFor("client error", 10, () -> player.ends.size() == 2);
        assertEquals(Arrays.asList(7, 9), player.ends);
        assertEquals(TorralixPlayManager.TorralixPlayer.describeStopReason(9), "client-error");

        peer.wire.disconnectSelf();
        group.backend.close();
    }
}
