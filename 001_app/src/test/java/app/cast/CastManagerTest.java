package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.freePort;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.screenInfo;

import android.app.Application;

import app.channel3.ChannelEndpoint;
import app.connection.JsonPayloadCodec;
import app.dorsazo.client.HistoryStore;
import com.dorsazo.shell.CommandRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import socket.SocketChannel;

/**
 * CastManager as a cast client sees it: the shell enables the cast server (TCP, cast.port), a client
 * registers and casts a list to play, and its cast:// paths resolve to the client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastManagerTest {

    @Test
    public void shellEnablesTheCastServerWhichTakesClientsAndTheirPlayLists() throws Exception {
        Application app = initApp(true);
        screenInfo("{\"serverInfo\":{\"id\":4242,\"name\":\"lobby\",\"envToken\":\"public\"}}");

        // The cast server's port (setting cast.port): a free one.
        int port = freePort();
        System.setProperty("cast.port", String.valueOf(port));
        CastManager manager = CastManager.getInstance();
        manager.start();
        // the shell command is there once the stored switch is read
        idleUntil(() -> !CommandRegistry.getInstance().execute("cast", "console-1").startsWith("Unknown command"));

        CommandRegistry.getInstance().execute("cast enable", "console-1");
        idleUntil(() -> "true".equals(HistoryStore.getInstance().getString("cast_enable")));
        assertEquals("true", HistoryStore.getInstance().getString("cast_enable"));

        // a phone casting to this screen
        JsonPayloadCodec codec = new JsonPayloadCodec();
        WireData.registerSerializers(codec);
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        List<String> phone = new CopyOnWriteArrayList<>();
        SocketChannel client = new SocketChannel("phone", host, port, codec);
        client.setListener(new ChannelEndpoint.ChannelEndpointListener() {
            @Override
            public void onStateChanged(ChannelEndpoint src, int state, Object data) {
                phone.add("state:" + state);
                if (state == 4) {
                    src.send(1, new WireData.MsgRegisterClient("phone-1"));
                    src.send(2, new WireData.MsgPlay(Collections.singletonList(
                            new WireData.Item("photo-1", "image", "cast://phone-1/photos/1.jpg", "", 1700000000L, 5000))));
                }
            }

            @Override
            public void onMessageReceived(ChannelEndpoint src, int type, Object msg) {
                phone.add(type + ":" + msg);
            }
        });
        idleUntil(() -> manager.getScheduler().getCount() == 1);

        assertEquals("http://" + host + ":2336/photos/1.jpg", manager.convertCastUrl("cast://phone-1/photos/1.jpg"));
        assertNull(manager.convertCastUrl("cast://other/photos/1.jpg"));
        CastData playing = (CastData) manager.getScheduler().getData().get(0);
        assertEquals("photo-1", playing.uri);
        assertEquals("cast://phone-1/photos/1.jpg", playing.getItem().getUrl());

        CommandRegistry.getInstance().execute("cast disable", "console-1");
        idleUntil(() -> phone.contains("state:2") || phone.contains("state:1"));
        assertEquals("false", HistoryStore.getInstance().getString("cast_enable"));
        assertTrue(phone.toString(), phone.contains("state:2") || phone.contains("state:1"));
        client.close();
    }
}
