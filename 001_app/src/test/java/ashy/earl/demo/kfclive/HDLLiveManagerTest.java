package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertTrue;
import static support.TestSupport.startScreen;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;

import app.recommend.RecommendControllerTest;
import app.sysservice.MagicShellManager;
import com.dorsazo.udplib.PlayerAndLiveClient;
import ipc.aidl.PlayTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramSocket;

import standin.BackendStandIn;

/**
 * F7: HDLLiveManager on an "hdl" screen, started as DorsazoApp starts it: the broadcast
 * "com.dorsazo.player.broadcast.hdl_live_changed" with the live switch off records the player as
 * switched off; an IM "check_live" is answered to its sender with this screen's live status (no
 * live template here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HDLLiveManagerTest {
    private final BackendStandIn backend;

    public HDLLiveManagerTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String checkLive() throws Exception {
        RecommendControllerTest.im.sent.clear();
        RecommendControllerTest.im.receive("operator-7", "[@ds_control@][[##json##:{\"cmd\":\"check_live\"}]]");
        ShadowLooper.idleMainLooper();
        return String.join("\n", RecommendControllerTest.im.sent);
    }

    @Test
    public void switchBroadcastAndCheckLiveReportTheScreensLiveStatus() throws Exception {
        // the live UDP link on free ports (the settings the code reads)
        ShadowSystemProperties.override("persist.sys.udp_live_server_port", String.valueOf(freeUdpPort()));
        ShadowSystemProperties.override("persist.sys.udp_live_client_port", String.valueOf(freeUdpPort()));
        startScreen(backend, "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"hdl-test\",\"bind\":true}");
        PlayTaskManager.getInstance().start();
        MagicShellManager.getInstance().init(RuntimeEnvironment.getApplication());
        HDLLiveManager.get().start();
        // its settings check (on the task queue) has run: the player is idle
        waitFor("settings checked", 100, () -> PlayerAndLiveClient.get().getPlayerStatus()
                .contains(PlayerAndLiveClient.playStatusToStringCN(145)));
        String reply = checkLive();
        assertTrue(reply, reply.contains("屏幕ID:\t42"));
        assertTrue(reply, reply.contains(PlayerAndLiveClient.playStatusToStringCN(134)));

        // the settings app turns live off and tells the player
        ShadowSystemProperties.override("persist.sys.haidilao.isliving", "false");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dorsazo.player.broadcast.hdl_live_changed"));
        ShadowLooper.idleMainLooper();
        String status = PlayerAndLiveClient.get().getPlayerStatus();
        assertTrue(status, status.contains(PlayerAndLiveClient.playStatusToStringCN(144)));
    }
}
