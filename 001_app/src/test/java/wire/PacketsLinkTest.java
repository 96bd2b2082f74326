package wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.screen.net.SocketAccepter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * N9: the linked-screen packet protocol. A SocketAccepter takes the peer's connection, each side
 * runs a Packets wire (server and client), and a message above 4096 bytes goes across split and
 * comes back whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketsLinkTest {
    private Packets serverWire;
    private boolean clientConnected;
    private byte[] serverReceived;
    private int serverType;
    private int accepterState;

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private abstract static class ListenerBase implements Packets.Listener {
        @Override
        public void onConnected(Packets wire) {
        }

        @Override
        public void onError(Packets wire, int errorType, String error) {
        }

        @Override
        public Object prepareLog(Packets wire, Packets.Packet packet) {
            return null;
        }

        @Override
        public void onReceive(Packets wire, Packets.Packet packet, Object logInfo) {
        }
    }

    @Test
    public void splitMessageCrossesTheLink() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        SocketAccepter accepter = new SocketAccepter("link", "test");
        accepter.start(port, new SocketAccepter.AccepterListener() {
            @Override
            public void onStateChanged(int state) {
                accepterState = state;
            }

            @Override
            public void onSocketAccepted(Socket socket, String address, int remotePort) {
                serverWire = new Packets("link", socket, new ListenerBase() {
                    @Override
                    public void onReceive(Packets wire, Packets.Packet packet, Object logInfo) {
                        serverType = packet.type;
                        serverReceived = Arrays.copyOfRange(packet.data, packet.offset, packet.offset + packet.size);
                    }
                }, null);
            }
        });

        idleUntil(() -> accepterState == 3);
        assertEquals("listening", 3, accepterState);
        Packets client = new Packets("link", "127.0.0.1", port, new ListenerBase() {
            @Override
            public void onConnected(Packets wire) {
                clientConnected = true;
            }
        }, null);
        idleUntil(() -> clientConnected);
        assertTrue("client connected", clientConnected);

        byte[] body = new byte[10000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        Packets.Packet packet = Packets.Packet.obtain(Packets.PACKET_TYPE_MSG);
        packet.setData(body);
        client.send(packet);

        idleUntil(() -> serverReceived != null);
        assertNotNull(serverReceived);
        assertEquals(Packets.PACKET_TYPE_MSG, serverType);
        assertArrayEquals(body, serverReceived);
        accepter.teardown();
    }
}
