package app.rensavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.peerRouter;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.screen.net.MessageRouter;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;
import torralix.TorralixPlayList;
import wire.Packets;

/**
 * The group channel of the main screen as the app starts it: the screen's torralix task names it
 * the group's server, so ChannelManager opens the link port; another screen of the group connects,
 * says hello and reports its time sync, and the server's messages reach it and the local overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class ChannelManagerTest {
    private static final long SCREEN = 100;
    private static final long PEER = 200;

    @Test
    public void serverScreenRegistersPeerSyncsItAndShowsDeviceTips() throws Exception {
        Application app = initApp(false);
        // This screen (100) is bound and joined to a torralix group in which it is the server.
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        TorralixPlayList task = group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER),
                t -> t.groupId == 77 && t.version == 5);

        // As the app starts them: the channel's modules register before the channel starts.
        TorralixChannel.getInstance();
        ChannelManager channel = ChannelManager.getInstance();
        List<String> events = new CopyOnWriteArrayList<>();
        channel.addClientModule(new ChannelManager.ClientModule(channel) {
            @Override
            protected void onClientError(ChannelManager.ClientInfo2 client, String error) {
                events.add(client.screenId + ":" + ChannelManager.ClientInfo2.stateName(client.state));
            }

            @Override
            protected void onDeactivated() {
            }

            @Override
            protected void onActivated(List<ChannelManager.ClientInfo2> allClients) {
                events.add("activated:" + allClients.size());
            }

            @Override
            protected void onServerStarted() {
                events.add("server-started");
            }

            @Override
            protected void onServerStopped() {
            }
        });
        FrameLayout overlay = new FrameLayout(app);
        channel.setOverlay(overlay);
        channel.start();

        waitFor("server mode", () -> channel.isServerMode() && channel.getClient(PEER) != null
                && channel.getGroupInfo().groupId == 77 && TorralixGroupStandIn.linkListening(channel));
        assertEquals(task.groupId, channel.getGroupInfo().groupId);

        // The peer screen connects to the link port and says hello.
        MessageRouter router = peerRouter(1, 2, 3, 4, 5);
        List<Object[]> received = new CopyOnWriteArrayList<>();
        Packets[] wire = new Packets[1];
        wire[0] = new Packets("peer", "127.0.0.1", TorralixGroupStandIn.linkPort(), new Packets.Listener() {
            @Override
            public void onConnected(Packets w) {
                try {
                    w.send(router.encode(1, new JSONObject().put("screenId", PEER).put("timeSyncToken", 0)
                            .put("networkPrefix", 24).put("networkType", "ethernet")));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(Packets w, int errorType, String error) {
                received.add(new Object[]{-1, error});
            }

            @Override
            public Object decodePacket(Packets w, Packets.Packet packet) {
                return router.handle(packet);
            }

            @Override
            public void onReceive(Packets w, Packets.Packet packet, Object msg) {
                // Only this test's messages; the group's other modules (layouts, ...) talk too.
                if (msg != null) received.add(new Object[]{packet.id, msg});
            }
        }, null);

        // Registered: the server answers with its sync token and the peer's place in the layout.
        waitFor("sync state", () -> received.size() > 0);
        assertEquals(2, received.get(0)[0]);
        JSONObject syncState = (JSONObject) received.get(0)[1];
        assertEquals(2, syncState.getInt("screenIdx"));
        assertTrue(events.contains(PEER + ":registed"));

        // Time synced: the peer is ready.
        wire[0].send(router.encode(3, new JSONObject().put("timeSyncToken", syncState.getInt("timeSyncToken"))
                .put("accuracy", 3)));
        waitFor("peer ready", () -> events.contains(PEER + ":ready"));
        assertEquals(4, channel.getClient(PEER).state);
        assertEquals("ethernet", channel.getClient(PEER).networkTypeName);

        // A device tip goes to every screen of the group, this one included.
        channel.sendMsgToAllClients(5, new ChannelManager.MsgShowDevice("screen-2"));
        waitFor("tip on peer", () -> received.size() > 1);
        assertEquals(5, received.get(1)[0]);
        assertEquals("screen-2", ((JSONObject) received.get(1)[1]).getString("label"));
        waitFor("tip on this screen", () -> overlay.getChildCount() == 1);
        TextView tip = overlay.getChildAt(0).findViewById(LayoutIds.layoutId);
        assertNotNull(tip);
        assertEquals("screen-2", tip.getText().toString());

        wire[0].disconnectSelf();
        waitFor("peer gone", () -> events.contains(PEER + ":disconnected"));
        group.backend.close();
    }

    /** A peer connection to the server: what it receives, and whether the server closed it. */
    private static class Peer implements Packets.Listener {
        final MessageRouter router = peerRouter(1, 2, 3, 4, 5);
        final List<Integer> received = new CopyOnWriteArrayList<>();
        volatile boolean connected;
        volatile String closed;
        final Packets wire = new Packets("peer", "127.0.0.1", TorralixGroupStandIn.linkPort(), this, null);

        @Override public void onConnected(Packets w) { connected = true; }
        @Override public void onError(Packets w, int errorType, String error) { closed = Packets.describeCloseCode(errorType); }
        @Override public Object decodePacket(Packets w, Packets.Packet packet) { return router.handle(packet); }
        @Override public void onReceive(Packets w, Packets.Packet packet, Object msg) { received.add(packet.id); }
    }

    @Test
    public void strangersAndSilentPeersAreTurnedAway() throws Exception {
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER), t -> t.groupId == 77 && t.version == 5);
        TorralixChannel.getInstance();
        ChannelManager channel = ChannelManager.getInstance();
        channel.start();
        waitFor("server mode", () -> channel.isServerMode() && channel.getClient(PEER) != null
                && TorralixGroupStandIn.linkListening(channel));

        // Anything but a hello before registering is dropped; a hello from a screen outside the
        // group's layout closes the connection.
        Peer stranger = new Peer();
        waitFor("stranger connected", () -> stranger.connected);
        stranger.wire.send(stranger.router.encode(4, new JSONObject().put("playStart", true)));
        TorralixGroupStandIn.idleFor(200);
        assertEquals(null, stranger.closed);
        stranger.wire.send(stranger.router.encode(1, new JSONObject().put("screenId", 999)));
        waitFor("stranger closed", () -> stranger.closed != null);
        assertTrue(stranger.received.isEmpty());

        // A peer that never says hello is closed when the 3 s registration window ends.
        Peer silent = new Peer();
        waitFor("silent connected", () -> silent.connected);
        // The server has taken the connection (its registration window runs from then).
        waitFor("silent accepted", () -> ((Map<?, ?>) ReflectionHelpers.getField(
                ReflectionHelpers.getField(channel, "serverSession"), "pendingConnections")).size() == 1);
        TorralixGroupStandIn.idleFor(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        TorralixGroupStandIn.idleFor(200);
        assertEquals(null, silent.closed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("silent closed", () -> silent.closed != null);
        assertTrue(channel.getClient(PEER).state != 4);
        group.backend.close();
    }
}
