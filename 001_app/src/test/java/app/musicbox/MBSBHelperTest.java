package app.musicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.sysservice.MagicShellManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The music box link: an order is recorded when sent, and the music box's UDP reply for it (to
 * the receiver's port) is recorded against it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MBSBHelperTest {

    @Test
    public void theMusicBoxReplyReachesTheOrderHistory() throws Exception {
        Application app = initApp(true);
        MagicShellManager.getInstance().init(app);
        // The music box link's local ports (settings persist.sys.music_box_*_port): free ones.
        int receivePort;
        try (DatagramSocket receive = new DatagramSocket(0); DatagramSocket send = new DatagramSocket(0)) {
            receivePort = receive.getLocalPort();
            ShadowSystemProperties.override("persist.sys.music_box_receive_port", String.valueOf(receivePort));
            ShadowSystemProperties.override("persist.sys.music_box_send_port", String.valueOf(send.getLocalPort()));
        }
        MBSBHelper helper = MBSBHelper.Companion.getInstance();
        helper.start();
        idleUntil(() -> helper.getReceiverState().getState() == MusicBoxState.LISTENING);
        assertEquals(MusicBoxState.LISTENING, helper.getReceiverState().getState());

        helper.sendMusicBoxOrder("shop_7_", "12", "song.mp3", 3000);
        List<MBSBHelper.RecordData> records = helper.getRecords();
        assertEquals(1, records.size());
        String order = records.get(0).getOrder();
        assertTrue(order, order.startsWith("shop_7_"));
        assertEquals(MusicBoxState.SENDING, records.get(0).getSendUDPState());

        // the music box answers on the receiver's port; a reply for an unknown order is dropped
        try (DatagramSocket box = new DatagramSocket()) {
            for (String o : new String[]{"other_1", order}) {
                byte[] reply = ("{\"order\":\"" + o + "\",\"status\":\"PLAYED\",\"receiveTimestamp\":\"2024-01-01T00:00:00.100Z\"}")
                        .getBytes(StandardCharsets.UTF_8);
                box.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), receivePort));
            }
        }
        idleUntil(() -> helper.getRecords().get(0).getReceiverUDPState() == MusicBoxState.RECEIVED);

        MBSBHelper.RecordData record = helper.getRecords().get(0);
        assertEquals(1, helper.getRecords().size());
        assertEquals(MusicBoxState.RECEIVED, record.getReceiverUDPState());
        assertTrue(record.getReceiverData(), record.getReceiverData().contains("\"status\":\"PLAYED\""));
        assertTrue(record.getRcvTimestamp() > 0);
    }

    @Test
    public void theReceiverListensAgainAfterAStop() throws Exception {
        Application app = initApp(true);
        MagicShellManager.getInstance().init(app);
        try (DatagramSocket receive = new DatagramSocket(0); DatagramSocket send = new DatagramSocket(0)) {
            ShadowSystemProperties.override("persist.sys.music_box_receive_port", String.valueOf(receive.getLocalPort()));
            ShadowSystemProperties.override("persist.sys.music_box_send_port", String.valueOf(send.getLocalPort()));
        }
        MBSBHelper helper = MBSBHelper.Companion.getInstance();
        helper.start();
        waitFor("listening", () -> helper.getReceiverState().getState() == MusicBoxState.LISTENING);

        // the link goes down and comes back, as on a network loss
        UdpReceiver receiver = UdpReceiver.Companion.getInstance();
        receiver.stop();
        waitFor("stopped", () -> helper.getReceiverState().getState() != MusicBoxState.LISTENING);
        Thread.sleep(500);
        receiver.start();
        waitFor("listening again", () -> helper.getReceiverState().getState() == MusicBoxState.LISTENING);
        receiver.stop();
    }
}
