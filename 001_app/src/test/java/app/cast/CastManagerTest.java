package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.channel3.ChannelEndpoint;
import app.connection.JsonPayloadCodec;
import app.data.PlayerScreenInfo;
import app.dorsazo.client.HistoryStore;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.CommandRegistry;

import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import socket.SocketChannel;

/**
 * CastManager as a cast client sees it: the shell enables the cast server (TCP, cast.port), a client
 * registers and casts a list to play, and its cast:// paths resolve to the client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastManagerTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void shellEnablesTheCastServerWhichTakesClientsAndTheirPlayLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        PlayerScreenInfo info = Json.Default.decodeFromString(PlayerScreenInfo.Companion.getDefaultSerializer(),
                "{\"serverInfo\":{\"id\":4242,\"name\":\"lobby\",\"envToken\":\"public\"}}");
        ReflectionHelpers.setField(ScreenManager.getInstance(), "screenInfo", info);
        ReflectionHelpers.callInstanceMethod(AppBase.class, ScreenManager.getInstance(), "markInited");

        // The cast server's port (setting cast.port): a free one.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("cast.port", String.valueOf(port));
        CastManager manager = CastManager.getInstance();
        manager.start();
        // the shell command is there once the stored switch is read
        waitFor(() -> !CommandRegistry.getInstance().execute("cast", "console-1").startsWith("Unknown command"));

        CommandRegistry.getInstance().execute("cast enable", "console-1");
        waitFor(() -> "true".equals(HistoryStore.getInstance().getString("cast_enable")));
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
        waitFor(() -> manager.getScheduler().getCount() == 1);

        assertEquals("http://" + host + ":2336/photos/1.jpg", manager.convertCastUrl("cast://phone-1/photos/1.jpg"));
        assertNull(manager.convertCastUrl("cast://other/photos/1.jpg"));
        CastData playing = (CastData) manager.getScheduler().getData().get(0);
        assertEquals("photo-1", playing.uri);
        assertEquals("cast://phone-1/photos/1.jpg", playing.getItem().getUrl());

        CommandRegistry.getInstance().execute("cast disable", "console-1");
        waitFor(() -> phone.contains("state:2") || phone.contains("state:1"));
        assertEquals("false", HistoryStore.getInstance().getString("cast_enable"));
        assertTrue(phone.toString(), phone.contains("state:2") || phone.contains("state:1"));
        client.close();
    }
}
