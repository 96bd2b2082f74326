package rensavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import app.rensavel.ChannelManager;
import app.resource.ResourceInfo;
import ashy.earl.player.ItemPlayer;
import ashy.earl.torralix_page.core.PageLeaderStandIn.Peer;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;

/**
 * The video wall's synced play as the main screen runs it when it leads the group: a play
 * scheduler and its cache scheduler are added, the player's playback source goes to an ItemPlayer,
 * and the manager starts the group channel. Another screen of the group joins and answers on the
 * wire (messages 10 to 17), this screen plays its own part (one picture) and ends the play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class TorralixPlayManagerTest {
    private static final long SCREEN = 100;
    private static final long PEER = 200;
    static final long MEDIA = 9;
    static final String PNG_DATA = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * The group's link port for this test JVM: a free one, set before the channel first reads it.
     */
    static int linkPort() throws Exception {
        String port = System.getProperty("torralix.link.port");
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            }
            System.setProperty("torralix.link.port", port);
        }
        return Integer.parseInt(port);
    }

    /** The wall's content cache: media 9 is one picture shown for 300 ms. */
    static class WallCache extends TorralixPlayManager.PlayScheduler {
        final File picture;
        final List<String> prepared = new CopyOnWriteArrayList<>();

        WallCache(File picture) {
            super("wall");
            this.picture = picture;
        }

        @Override protected void stop() { }

        @Override
        protected void onPrepare(long mediaId) {
            prepared.add("prepare:" + mediaId);
            if (mediaId != MEDIA) {
                reportMediaNotFound();
                return;
            }
            reportCacheReady(Collections.singletonList(new ResourceInfo(1, "u", null, picture.getPath(), 0, 0, 0,
                    null, null, null, 0, true, 0, null, null)), 300, null);
        }

        @Override
        protected List getCache() {
            return Collections.singletonList(new TorralixPlayManager.CacheState("u", MEDIA, 1));
        }
    }

    /** Plays media 9 whenever the group is ready; records how plays end. */
    static class WallPlayer extends TorralixPlayScheduler {
        final List<Integer> ends = new CopyOnWriteArrayList<>();

        WallPlayer() {
            super("wall", 1);
        }

        @Override protected void onPlayStart() { }
        @Override protected void onReadyChanged(boolean ready) {
            if (ready && ends.isEmpty()) startPlay(MEDIA);
        }
        @Override protected void onPlayLayer(long mediaId, int reason) { ends.add(reason); }
        @Override public long getStartUs() { return 300; }
    }

    /** The screen's player area, shown in a window as PlayActivity shows it. */
    static FrameLayout container() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ShadowLooper.idleMainLooper();
        return container;
    }

    @Test
    public void leaderPlaysMediaAcrossTheWallAndEndsIt() throws Exception {
        linkPort();
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER), t -> t.groupId == 77 && t.version == 5);
        File picture = new File(app.getFilesDir(), "wall.png");
        Files.write(picture.toPath(), Base64.decode(PNG_DATA, Base64.DEFAULT));

        // As the app starts it: schedulers first, the playback source to the screen's item player.
        TorralixChannel.getInstance();
        TorralixPlayManager manager = TorralixPlayManager.getInstance();
        WallCache cache = new WallCache(picture);
        WallPlayer player = new WallPlayer();
        manager.addScheduler(cache, player);
        ItemPlayer itemPlayer = new ItemPlayer("torralix", container(), manager.getPlaybackSource());
        itemPlayer.start();
        manager.start();
        ChannelManager channel = ChannelManager.getInstance();
        waitFor("server mode", 10, () -> channel.isServerMode() && channel.getClient(PEER) != null
                && TorralixGroupStandIn.linkListening(channel));

        // The other screen joins, syncs its time, is playing and may play.
        Peer peer = Peer.synced(channel, PEER, linkPort(), IntStream.rangeClosed(1, 17).toArray());
        peer.mayPlay();

        // The leader asks the group into torralix; once both screens are in, it sends the prepare.
        waitFor("enter torralix", 10, () -> peer.last(11) != null);
        assertTrue(peer.last(11).getBoolean("inTorralix"));
        assertEquals(2, manager.getPlayer().getPlayState());
        peer.send(11, new JSONObject().put("inTorralix", true));
        waitFor("prepare", 10, () -> peer.last(12) != null);
        JSONObject prepare = peer.last(12);
        assertEquals(MEDIA, prepare.getLong("mediaId"));
        assertEquals("wall", prepare.getString("schedulerName"));
        assertEquals(3, manager.getPlayer().getPlayState());
        assertEquals(Collections.singletonList("prepare:" + MEDIA), cache.prepared);

        // Both screens ready: the start goes out with the shared start time, and the play runs.
        peer.send(13, new JSONObject().put("sessionId", prepare.getLong("sessionId")).put("mediaId", MEDIA));
        waitFor("start", 10, () -> peer.last(14) != null);
        assertEquals(prepare.getLong("sessionId"), peer.last(14).getLong("sessionId"));
        assertEquals(4, manager.getPlayer().getPlayState());
        assertEquals(MEDIA, manager.getPlayer().getCurrentMediaId());

        // This screen's picture ends the play (reason 8), and the group is let out of torralix.
        waitFor("play end", 10, () -> !player.ends.isEmpty());
        assertEquals(Collections.singletonList(8), player.ends);
        assertEquals(1, manager.getPlayer().getPlayState());
        waitFor("exit torralix", 10, () -> !peer.last(11).optBoolean("inTorralix"));

        peer.wire.disconnectSelf();
        group.backend.close();
    }
}
