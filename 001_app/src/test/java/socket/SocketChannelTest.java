package socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.freePort;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Application;

import app.channel3.ChannelAcceptor;
import app.channel3.ChannelEndpoint;
import app.connection.JsonPayloadCodec;

import kotlin.jvm.internal.StringCompanionObject;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * N10: the wheel's TCP link - a SocketChannel client against a ServerChannel peer (the 17-byte
 * packet protocol with JSON payloads): connect, keep-alive to ready, messages both ways, and the
 * server's end seeing the client leave.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketChannelTest {

    @Test
    public void clientAndServerExchangeMessages() throws Exception {
        Application app = initApp(true);
        JsonPayloadCodec codec = new JsonPayloadCodec();
        codec.register(1, BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE));
        int port = freePort();

        List<String> serverSide = new CopyOnWriteArrayList<>();
        ChannelEndpoint[] accepted = new ChannelEndpoint[1];
        ServerChannel server = new ServerChannel("wheel-peer", port, codec);
        server.setListener(new ChannelAcceptor.ChannelAcceptorListener() {
            @Override
            public void onChannelAccepted(ChannelAcceptor acceptor, ChannelEndpoint endpoint) {
                accepted[0] = endpoint;
                endpoint.setListener(new ChannelEndpoint.ChannelEndpointListener() {
                    @Override
                    public void onStateChanged(ChannelEndpoint src, int state, Object data) {
                        serverSide.add("state:" + state);
                    }

                    @Override
                    public void onMessageReceived(ChannelEndpoint src, int type, Object msg) {
                        serverSide.add(type + ":" + msg);
                        src.send(1, "ack " + msg);
                    }
                });
            }

            @Override
            public void onAcceptorEvent(ChannelAcceptor acceptor, int state, Object data) {
                serverSide.add("acceptor:" + state);
            }
        });
        idleUntil(() -> serverSide.contains("acceptor:3"));

        List<String> clientSide = new CopyOnWriteArrayList<>();
        SocketChannel client = new SocketChannel("wheel", java.net.InetAddress.getLoopbackAddress().getHostAddress(), port, codec);
        client.setListener(new ChannelEndpoint.ChannelEndpointListener() {
            @Override
            public void onStateChanged(ChannelEndpoint src, int state, Object data) {
                clientSide.add("state:" + state);
                if (state == 4) {
                    src.send(1, "register 7");
                }
            }

            @Override
            public void onMessageReceived(ChannelEndpoint src, int type, Object msg) {
                clientSide.add(type + ":" + msg);
            }
        });

        idleUntil(() -> clientSide.contains("1:ack register 7"));
        assertTrue(clientSide.toString(), clientSide.contains("state:3"));
        assertTrue(clientSide.toString(), clientSide.contains("state:4"));
        assertTrue(serverSide.toString(), serverSide.contains("1:register 7"));
        assertEquals(4, client.getState());

        client.close();
        idleUntil(() -> accepted[0].getState() == 1);
        assertEquals(1, accepted[0].getState());
        server.close();
    }

    @Test
    public void failedConnectWaitsToRetry() throws Exception {
        Application app = initApp(true);
        int port = freePort();
        List<Integer> states = new CopyOnWriteArrayList<>();
        SocketChannel client = new SocketChannel("wheel", java.net.InetAddress.getLoopbackAddress().getHostAddress(),
                port, new JsonPayloadCodec());
        client.setListener(new ChannelEndpoint.ChannelEndpointListener() {
            @Override
            public void onStateChanged(ChannelEndpoint src, int state, Object data) {
                states.add(state);
            }

            @Override
            public void onMessageReceived(ChannelEndpoint src, int type, Object msg) {
            }
        });
        // nobody listens on the port: the channel fails and holds on for its retry
        idleUntil(() -> states.contains(2));
        assertEquals(2, client.getState());
        client.close();
    }
}
