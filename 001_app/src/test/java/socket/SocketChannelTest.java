package socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.channel3.ChannelAcceptor;
import app.channel3.ChannelEndpoint;
import app.connection.JsonPayloadCodec;

import com.dorsazo.player.base.app.AppContext;

import kotlin.jvm.internal.StringCompanionObject;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * N10: the wheel's TCP link - a SocketChannel client against a ServerChannel peer (the 17-byte
 * packet protocol with JSON payloads): connect, keep-alive to ready, messages both ways, and the
 * server's end seeing the client leave.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketChannelTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void clientAndServerExchangeMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        JsonPayloadCodec codec = new JsonPayloadCodec();
        codec.register(1, BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }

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
        waitFor(() -> serverSide.contains("acceptor:3"));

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

        waitFor(() -> clientSide.contains("1:ack register 7"));
        assertTrue(clientSide.toString(), clientSide.contains("state:3"));
        assertTrue(clientSide.toString(), clientSide.contains("state:4"));
        assertTrue(serverSide.toString(), serverSide.contains("1:register 7"));
        assertEquals(4, client.getState());

        client.close();
        waitFor(() -> accepted[0].getState() == 1);
        assertEquals(1, accepted[0].getState());
        server.close();
    }

    @Test
    public void failedConnectWaitsToRetry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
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
        waitFor(() -> states.contains(2));
        assertEquals(2, client.getState());
        client.close();
    }
}
