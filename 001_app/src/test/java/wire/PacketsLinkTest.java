package wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.freePort;
import static support.TestSupport.idleUntil;

import android.app.Application;

import app.screen.net.SocketAccepter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.Arrays;

import support.TestSupport.PacketsListener;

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

    @Test
    public void splitMessageCrossesTheLink() throws Exception {
        int port = freePort();
        SocketAccepter accepter = new SocketAccepter("link", "test");
        accepter.start(port, new SocketAccepter.AccepterListener() {
            @Override
            public void onStateChanged(int state) {
                accepterState = state;
            }

            @Override
            public void onSocketAccepted(Socket socket, String address, int remotePort) {
                serverWire = new Packets("link", socket, new PacketsListener() {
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
        Packets client = new Packets("link", "127.0.0.1", port, new PacketsListener() {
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
