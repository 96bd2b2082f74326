package ashy.earl.player_normal.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.os.Looper;

import app.cache2.CacheManager2;
import com.dorsazo.udplib.UdpManager;
import com.dorsazo.udplib.bean.UDPCmdData;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.res2.LoadingOverlay;
import standin.PlayerScreen;

/**
 * LiveUdpManager started as DorsazoApp starts it (after the screen and the caches), with the live
 * app's end of the UDP link played by a datagram socket; the link's address and ports are
 * settings, pointed at loopback and ephemeral ports. The link (UdpManager) lives for the process,
 * so the socket is made once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveUdpManagerTest {
    private static DatagramSocket live;
    private static int playerPort;
    private LiveUdpManager manager;

    @Before
    public void setUp() throws Exception {
        if (live == null) {
            live = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            live.setSoTimeout(15000);
            try (DatagramSocket free = new DatagramSocket(0)) {
                playerPort = free.getLocalPort();
            }
        }
        ShadowSystemProperties.override("persist.sys.udp_live_address", "127.0.0.1");
        ShadowSystemProperties.override("persist.sys.udp_live_server_port", String.valueOf(live.getLocalPort()));
        ShadowSystemProperties.override("persist.sys.udp_live_client_port", String.valueOf(playerPort));
        Application app = initApp(false);
        manager = LiveUdpManager.getInstance();
    }

    @After
    public void tearDown() {
        UdpManager.get().stopUdp();
    }

    /** The next packet the player sends with the given command. */
    private static DatagramPacket receive(String cmd) throws Exception {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            live.receive(packet);
            UDPCmdData got = new Gson().fromJson(new String(packet.getData(), 0, packet.getLength(),
                    StandardCharsets.UTF_8), UDPCmdData.class);
            if (cmd.equals(got.getCmd())) {
                return packet;
            }
        }
    }

    private static UDPCmdData parse(DatagramPacket packet) {
        return new Gson().fromJson(new String(packet.getData(), 0, packet.getLength(),
                StandardCharsets.UTF_8), UDPCmdData.class);
    }

    @Test
    public void theLiveAppsStartCommandPointsTheLivePlayersAtItsRtspStream() throws Exception {
        // as DorsazoApp: the screen and the resource caches come first
        Application app = RuntimeEnvironment.getApplication();
        new PlayerScreen(6060, null, null).ready(app);
        startCaches(app);
        waitFor("caches", () -> CacheManager2.getInstance().isInited());
        manager.start();

        // the player asks the live app for its stream, from the port it listens on
        DatagramPacket request = receive("cmd_player_request_live");
        UDPCmdData start = new UDPCmdData();
        start.setCmd("cmd_live_yes_live");
        start.setType(1);
        start.setPackageName("com.dorsazo.live");
        start.setRtmpUrl("10.0.0.7");
        byte[] bytes = new Gson().toJson(start).getBytes(StandardCharsets.UTF_8);
        live.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));

        waitFor("rtsp url", () -> manager.getRtspUrl().contains("10.0.0.7"));
        assertEquals("rtsp://10.0.0.7:1554/RtspLive/hdlRtspLive1", manager.getRtspUrl());
    }

    @Test
    public void anAvStreamThatStaysEmptyFor120sIsReportedToTheLiveAppAndNoOverlayShowsOffHdlScreens()
            throws Exception {
        manager.start();
        receive("cmd_player_request_live");
        // What RtspIjkPlayer reports when decoding stalls.
        manager.getCallback().onAvCodeEmpty();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        // The screen's token is not an "hdl" one, so no loading overlay is shown meanwhile.
        assertFalse(LoadingOverlay.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        UDPCmdData got = parse(receive("cmd_player_av_empty"));
        assertEquals(2, got.getType());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), got.getPackageName());
    }
}
