package app.sync2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.helloPeer;
import static support.TestSupport.initApp;
import static support.TestSupport.peerRouter;
import static support.TestSupport.waitFor;

import android.app.Application;

import com.dorsazo.shell.CommandRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.rensavel.ChannelManager;
import app.screen.net.MessageRouter;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;
import wire.Packets;

/**
 * N6: the main screen (100) is the server of a linked-screen group whose task keeps screens 100
 * and 200 switching in sync (keep_control). With SyncSwitcher2 started as DorsazoApp starts it,
 * the peer screen 200 that joins the link gets MsgSwitchEnter (31) with its session token; its
 * MsgOkPlay (32) with that token is taken, and the "switch" shell command shows the group and the
 * peer online and ready to play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class SyncSwitcher2Test {
    private static final long SCREEN = 100;
    private static final long PEER = 200;

    @Test
    public void peerOfTheSyncGroupEntersTheSessionAndReportsOkPlay() throws Exception {
        // The group server's link, time sync and discovery ports, through their settings.
        try (ServerSocket free = new ServerSocket(0); DatagramSocket time = new DatagramSocket(0);
             DatagramSocket discovery = new DatagramSocket(0)) {
            System.setProperty("torralix.link.port", String.valueOf(free.getLocalPort()));
            System.setProperty("torralix.time_sync.port", String.valueOf(time.getLocalPort()));
            System.setProperty("torralix.discovery.port", String.valueOf(discovery.getLocalPort()));
        }
        int linkPort = Integer.getInteger("torralix.link.port");
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        JSONObject answer = new JSONObject(TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER));
        answer.getJSONArray("data").getJSONObject(0).put("keep_control", SCREEN)
                .put("keep_screens", new JSONArray().put(SCREEN).put(PEER));
        group.join(app, answer.toString(), t -> t.groupId == 77 && !t.syncSwitchInfos.isEmpty());

        // As DorsazoApp.onCreate starts them. There the channel's init waits for its network and
        // group, after SyncSwitcher2 has registered its codecs; here both are ready already, so the
        // switcher is made first.
        TorralixChannel.getInstance();
        ChannelManager channel = ChannelManager.getInstance();
        SyncSwitcher2 switcher = SyncSwitcher2.getInstance();
        channel.start();
        switcher.start();
        waitFor("server mode", () -> channel.isServerMode() && TorralixGroupStandIn.linkListening(channel));
        waitFor("sync groups", () -> switcher.isInited());
        String before = CommandRegistry.getInstance().execute("switch", "test");
        assertTrue(before, before.contains("master:"));
        // The peer (screen 2) is not online yet; this screen may be, once its server is up.
        assertTrue(before, before.contains("client[2@(1,0)]: online: false"));

        // The peer screen joins the link: hello, then its time sync.
        MessageRouter router = peerRouter(1, 2, 3, 4, 5, 31, 32);
        List<Object[]> received = new CopyOnWriteArrayList<>();
        Packets wire = helloPeer(router, linkPort, PEER, received);
        waitFor("sync state", () -> find(received, 2) != null);
        wire.send(router.encode(3, new JSONObject().put("timeSyncToken", find(received, 2).getInt("timeSyncToken"))
                .put("accuracy", 3)));

        // Online: the peer enters the sync session of master 100, not as its master.
        waitFor("switch enter", () -> find(received, 31) != null);
        JSONObject enter = find(received, 31);
        assertTrue(enter.toString(), enter.getBoolean("enter"));
        assertFalse(enter.optBoolean("master"));
        String token = enter.getString("token");
        assertTrue(token, token.startsWith(SCREEN + "_"));

        // An OkPlay under another token is not the session's; the right one is taken.
        wire.send(router.encode(32, new JSONObject().put("token", "other").put("okPlay", true)));
        waitFor("peer online", () -> CommandRegistry.getInstance().execute("switch", "test")
                .contains("online: true, okPlay: false"));
        TorralixGroupStandIn.idleFor(300);
        String wrong = CommandRegistry.getInstance().execute("switch", "test");
        assertFalse(wrong, wrong.contains("okPlay: true"));
        wire.send(router.encode(32, new JSONObject().put("token", token).put("okPlay", true)));
        waitFor("ok play", () -> CommandRegistry.getInstance().execute("switch", "test")
                .contains("online: true, okPlay: true"));

        wire.disconnectSelf();
        group.backend.close();
    }

    private static JSONObject find(List<Object[]> received, int type) {
        for (Object[] m : received) {
            if ((Integer) m[0] == type) return (JSONObject) m[1];
        }
        return null;
    }
}
