package ashy.earl.player_normal.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.udplib.UdpManager;
import com.dorsazo.udplib.bean.UDPCmdData;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.res2.LoadingOverlay;

/**
 * LiveUdpManager started as DorsazoApp starts it, with the live app's end of the UDP link played
 * by a datagram socket on the live port; the link's address is pointed at loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveUdpManagerTest {
    @After
    public void tearDown() {
        UdpManager.get().stopUdp();
    }

    @Test
    public void anAvStreamThatStaysEmptyFor120sIsReportedToTheLiveAppAndNoOverlayShowsOffHdlScreens()
            throws Exception {
        ShadowSystemProperties.override("persist.sys.udp_live_address", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, false);

        try (DatagramSocket live = new DatagramSocket(null)) {
            live.setReuseAddress(true);
            live.bind(new InetSocketAddress(34348));
            live.setSoTimeout(5000);

            LiveUdpManager manager = LiveUdpManager.getInstance();
            manager.start();
            Thread.sleep(500);

            // What RtspIjkPlayer reports when decoding stalls.
            manager.getCallback().onAvCodeEmpty();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
            // The screen's token is not an "hdl" one, so no loading overlay is shown meanwhile.
            assertFalse(LoadingOverlay.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            UDPCmdData got = null;
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            while (got == null || !"cmd_player_av_empty".equals(got.getCmd())) {
                live.receive(packet);
                got = new Gson().fromJson(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8), UDPCmdData.class);
            }
            assertNotNull(got);
            assertEquals(2, got.getType());
            assertEquals(app.getPackageName(), got.getPackageName());
        }
    }
}
