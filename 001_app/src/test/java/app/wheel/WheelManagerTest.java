package app.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.channel3.ChannelAcceptor;
import app.channel3.ChannelEndpoint;
import app.connection.JsonPayloadCodec;
import app.data.PlayerScreenInfo;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import socket.ServerChannel;

/**
 * WheelManager against a wheel peer (the wheel's side of the channel protocol, socket.ServerChannel):
 * the shell enables it, it registers with the screen's id, and the wheel's button events reach the
 * listeners and the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelManagerTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void shellEnablesTheWheelWhichRegistersAndReportsButtons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        PlayerScreenInfo info = Json.Default.decodeFromString(PlayerScreenInfo.Companion.getDefaultSerializer(),
                "{\"serverInfo\":{\"id\":4242,\"name\":\"lobby\"}}");
        // the screen manager is ready with this screen's info
        ReflectionHelpers.setField(ScreenManager.getInstance(), "screenInfo", info);
        ReflectionHelpers.callInstanceMethod(com.dorsazo.player.base.app.AppBase.class, ScreenManager.getInstance(), "markInited");

        // the wheel device: answers the player's registration with a button press
        JsonPayloadCodec peerCodec = new JsonPayloadCodec();
        WheelData.registerSerializers(peerCodec);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> peerSide = new CopyOnWriteArrayList<>();
        ServerChannel peer = new ServerChannel("wheel-peer", port, peerCodec);
        peer.setListener(new ChannelAcceptor.ChannelAcceptorListener() {
            @Override
            public void onChannelAccepted(ChannelAcceptor acceptor, ChannelEndpoint endpoint) {
                endpoint.setListener(new ChannelEndpoint.ChannelEndpointListener() {
                    @Override
                    public void onStateChanged(ChannelEndpoint src, int state, Object data) {
                    }

                    @Override
                    public void onMessageReceived(ChannelEndpoint src, int type, Object msg) {
                        peerSide.add(type + ":" + msg);
                        src.send(10, new WheelData.MsgButtonEvent(true, "ok", 7));
                    }
                });
            }

            @Override
            public void onAcceptorEvent(ChannelAcceptor acceptor, int state, Object data) {
                peerSide.add("acceptor:" + state);
            }
        });
        waitFor(() -> peerSide.contains("acceptor:3"));

        List<String> events = new CopyOnWriteArrayList<>();
        WheelManager manager = WheelManager.getInstance();
        manager.addListener(new WheelListener() {
            @Override
            public void onRegistered(String ip, int port) {
                events.add("registered " + ip);
            }

            @Override
            public void onReset() {
                events.add("reset");
            }

            @Override
            public void onButtonEvent(boolean pressed, String action, int seq) {
                events.add("button " + pressed + " " + action + " " + seq);
            }

            @Override
            public void onDeviceEvent(String devId, int keycode) {
            }
        });
        manager.start();
        waitFor(manager::isInited);
        assertTrue(manager.isInited());
        assertFalse(manager.isEnabled());

        String host = InetAddress.getLoopbackAddress().getHostAddress();
        String out = CommandRegistry.getInstance().execute("wheel enable " + host + ":" + port, "console-1");
        assertTrue(out, out.contains("Wheel connecting to " + host + ":" + port));
        waitFor(() -> events.contains("button true ok 7"));

        assertEquals("1:MsgRegister(id=4242, type=1)", peerSide.get(peerSide.size() - 1));
        assertEquals(java.util.Arrays.asList("registered " + host, "button true ok 7"), events);
        assertTrue(manager.isEnabled());
        String status = CommandRegistry.getInstance().execute("wheel", "console-1");
        assertTrue(status, status.contains("MsgButtonEvent(pressed=true, action=ok, seq=7)"));

        CommandRegistry.getInstance().execute("wheel disable", "console-1");
        assertFalse(manager.isEnabled());
        waitFor(() -> events.contains("reset"));
        assertEquals("reset", events.get(events.size() - 1));
        peer.close();
    }
}
