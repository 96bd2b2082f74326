package wire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.freePort;
import static support.TestSupport.idleUntil;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.screen.net.SocketAccepter;

import support.TestSupport.PacketsListener;

/**
 * N9, the link's keep-alive rule: the server end of a link drops a peer that said CONNECT but
 * then sends no keep-alive within its timeout (interval 5 s + timeout 10 s) with the keep-alive
 * error, while a Packets client, which keeps the link alive on its own, stays connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketsKeepAliveTest {
    private final Map<Integer, Packets> serverWires = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> errors = new ConcurrentHashMap<>();
    private volatile int accepterState;
    private volatile boolean clientConnected;

    /** Moves the links' clock (the main loop) on by whole seconds, letting the sockets talk between. */
    private static void advance(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] header(byte type, int id, int arg, int size) {
        int magic = Packets.PACKET_MAGIC ^ type;
        int[] words = {id, arg, size, magic};
        byte[] b = new byte[17];
        b[0] = type;
        for (int w = 0; w < 4; w++) {
            for (int k = 0; k < 4; k++) b[1 + w * 4 + k] = (byte) (words[w] >> (24 - 8 * k));
        }
        return b;
    }

    @Test
    public void aSilentPeerIsDroppedAfterTheKeepAliveTimeoutAndALiveClientIsKept() throws Exception {
        int port = freePort();
        SocketAccepter accepter = new SocketAccepter("link", "test");
        accepter.start(port, new SocketAccepter.AccepterListener() {
            @Override
            public void onStateChanged(int state) {
                accepterState = state;
            }

            @Override
            public void onSocketAccepted(Socket socket, String address, int remotePort) {
                serverWires.put(remotePort, new Packets("link", socket, new PacketsListener() {
                    @Override
                    public void onError(Packets wire, int errorType, String error) {
                        errors.put(remotePort, errorType);
                    }
                }, null));
            }
        });
        assertTrue(idleUntil(() -> accepterState == 3));

        Packets client = new Packets("link", "127.0.0.1", port, new PacketsListener() {
            @Override
            public void onConnected(Packets wire) {
                clientConnected = true;
            }
        }, null);
        assertTrue(idleUntil(() -> clientConnected && serverWires.size() == 1));
        int clientPort = serverWires.keySet().iterator().next();

        try (Socket silent = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = silent.getOutputStream();
            out.write(header((byte) 1, Packets.PACKET_WIRE_VERSION, Packets.PACKET_MAX_SIZE, 0));
            out.flush();
            int silentPort = silent.getLocalPort();
            assertTrue(idleUntil(() -> serverWires.containsKey(silentPort)));

            advance(12);
            assertTrue(errors.toString(), errors.isEmpty());
            advance(6);
            assertNotNull(errors.toString(), errors.get(silentPort));
            assertEquals(Packets.PACKET_ERROR_CODE_KEEP_ALIVE_TIMEOUT, (int) errors.get(silentPort));
            assertNull(errors.get(clientPort));
            advance(12);
            assertNull(errors.toString(), errors.get(clientPort));
        }
        client.disconnectSelf();
        accepter.teardown();
    }
}
