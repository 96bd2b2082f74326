package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.WebSocketPeerStandIn;

/**
 * N10: WebSocketManager against a WebSocket peer on loopback: it connects, sends its heartbeat at
 * once, and hands the peer's text (an NFC key) to its listeners on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketManagerTest {

    @Test
    public void connectsSendsHeartbeatAndDeliversMessages() throws Exception {
        Application app = initApp(true);
        try (WebSocketPeerStandIn peer = new WebSocketPeerStandIn()) {
            WebSocketManager manager = WebSocketManager.Companion.getInstance(peer.url(), 15000L);
            List<String> events = new CopyOnWriteArrayList<>();
            manager.addListener(new WebSocketManager.Listener() {
                @Override
                public void onStateChanged(WebSocketManager.ConnectionState state, String msg) {
                    events.add("state:" + state);
                }

                @Override
                public void onMessage(String message) {
                    events.add("msg:" + message);
                }
            });
            manager.connect();

            String first = null;
            long end = System.currentTimeMillis() + 15000;
            while (first == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                first = peer.received.poll(10, TimeUnit.MILLISECONDS);
            }
            assertEquals("HEARTBEAT", first);
            assertTrue(events.toString(), events.contains("state:CONNECTED"));

            peer.send("nfc-0042");
            end = System.currentTimeMillis() + 15000;
            while (!events.contains("msg:nfc-0042") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(events.toString(), events.contains("msg:nfc-0042"));

            // the peer going away puts the manager into its reconnect backoff
            peer.close();
            end = System.currentTimeMillis() + 15000;
            while (!events.contains("state:RECONNECTING") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(events.toString(), events.contains("state:RECONNECTING"));
            manager.disconnect();
        }
    }
}
