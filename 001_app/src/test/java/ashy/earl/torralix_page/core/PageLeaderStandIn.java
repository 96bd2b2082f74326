package ashy.earl.torralix_page.core;


import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import com.dorsazo.player.base.app.AppContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import app.rensavel.ChannelManager;
import app.screen.net.MessageRouter;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import support.TestSupport;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;
import torralix.TorralixPlayList;
import wire.Packets;

/**
 * Test helper: this screen (100) leads a torralix group with another screen (200) that talks on
 * the wire; the group's link port is a free one (setting torralix.link.port), picked before the
 * channel starts.
 */
public class PageLeaderStandIn {
    public static final long SCREEN = 100;
    public static final long PEER = 200;
    private static int linkPort;

    public TorralixGroupStandIn group;
    public ChannelManager channel;
    public TorralixPageManager manager;
    public Activity activity;
    public Peer peer;

    public static void pickLinkPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            linkPort = socket.getLocalPort();
        }
        System.setProperty("torralix.link.port", String.valueOf(linkPort));
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(what, 10, condition);
    }

    /** The other screen on the wire, reading and writing the message bodies as plain JSON. */
    public static class Peer {
        final MessageRouter router;
        final List<Object[]> received = new CopyOnWriteArrayList<>();
        public final Packets wire;

        /** Screen screenId on the link on port, taking these message types. */
        public Peer(long screenId, int port, int... types) {
            router = TestSupport.peerRouter(types);
            wire = TestSupport.helloPeer(router, port, screenId, received);
        }

        /** Joins the leader's channel and syncs its time (2, 3) until the leader counts it linked (state 4). */
        public static Peer synced(ChannelManager channel, long screenId, int port, int... types) throws Exception {
            Peer peer = new Peer(screenId, port, types);
            waitFor("sync state", () -> peer.last(2) != null);
            peer.send(3, new JSONObject().put("timeSyncToken", peer.last(2).getInt("timeSyncToken")).put("accuracy", 3));
            waitFor("peer ready", () -> channel.getClient(screenId).state == 4);
            return peer;
        }

        /** Tells the leader this screen is playing (4) and may play (10). */
        public void mayPlay() throws Exception {
            send(4, new JSONObject().put("playStart", true));
            send(10, new JSONObject().put("okPlay", true));
        }

        public void send(int type, JSONObject body) {
            wire.send(router.encode(type, body));
        }

        public JSONObject last(int type) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if ((int) received.get(i)[0] == type) return (JSONObject) received.get(i)[1];
            }
            return null;
        }

        public boolean has(int type, int session) {
            for (Object[] m : received) {
                if ((int) m[0] == type && ((JSONObject) m[1]).optInt("session") == session) return true;
            }
            return false;
        }

        public int count(int type) {
            int n = 0;
            for (Object[] m : received) if ((int) m[0] == type) n++;
            return n;
        }

        /** The page messages received, one a line, for failure messages. */
        public String pageMessages() {
            StringBuilder b = new StringBuilder();
            for (Object[] m : received) if ((int) m[0] > 50) b.append(m[0]).append(m[1]).append('\n');
            return b.toString();
        }

        /** Reports this screen's part of a page session to the leader (54). */
        public void state(int session, String state) throws Exception {
            send(54, new JSONObject().put("playerName", "normal").put("session", session).put("state", state));
        }
    }

    /**
     * As the app starts it: the screen joins the group (its task from taskAnswer), the "normal"
     * page player with the schedulers made then goes to the page manager (which starts the channel),
     * the screen's item player takes its playlist; then the other screen joins and syncs.
     */
    public void start(String taskAnswer, Predicate<TorralixPlayList> isTask, Supplier<PageItem[]> schedulers) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, false);
        group = new TorralixGroupStandIn(app, SCREEN);
        group.join(app, taskAnswer, isTask);

        TorralixChannel.getInstance();
        channel = ChannelManager.getInstance();
        manager = TorralixPageManager.getInstance();
        manager.addSchedulers(new PageItemPlayer("normal", 0L, schedulers.get()));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ItemPlayer itemPlayer = new ItemPlayer("normal", container, manager.getPlayer("normal"));
        TransitionPlayer switcher = new TransitionPlayer();
        manager.setItemListener("normal", switcher);
        itemPlayer.setSwitcher(switcher);
        itemPlayer.start();
        waitFor("server mode", () -> channel.isServerMode() && channel.getClient(PEER) != null
                && TorralixGroupStandIn.linkListening(channel));

        peer = Peer.synced(channel, PEER, linkPort, IntStream.concat(IntStream.rangeClosed(1, 59), IntStream.of(161)).toArray());
    }

    /** The other screen leaves (its records are dropped before the next test of the class). */
    public void stop() throws InterruptedException {
        peer.wire.disconnectSelf();
        waitFor("peer gone", () -> channel.getClient(PEER).state == 1);
        group.backend.close();
    }
}
