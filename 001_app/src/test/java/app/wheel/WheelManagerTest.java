package app.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.freePort;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.screenInfo;

import android.app.Application;

import app.channel3.ChannelAcceptor;
import app.channel3.ChannelEndpoint;
import app.connection.JsonPayloadCodec;
import com.dorsazo.shell.CommandRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import socket.ServerChannel;

/**
 * WheelManager against a wheel peer (the wheel's side of the channel protocol, socket.ServerChannel):
 * the shell enables it, it registers with the screen's id, and the wheel's button events reach the
 * listeners and the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelManagerTest {

    @Test
    public void shellEnablesTheWheelWhichRegistersAndReportsButtons() throws Exception {
        Application app = initApp(true);
        // the screen manager is ready with this screen's info
        screenInfo("{\"serverInfo\":{\"id\":4242,\"name\":\"lobby\"}}");

        // the wheel device: answers the player's registration with a button press
        JsonPayloadCodec peerCodec = new JsonPayloadCodec();
        WheelData.registerSerializers(peerCodec);
        int port = freePort();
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
        idleUntil(() -> peerSide.contains("acceptor:3"));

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
        idleUntil(manager::isInited);
        assertTrue(manager.isInited());
        assertFalse(manager.isEnabled());

        String host = InetAddress.getLoopbackAddress().getHostAddress();
        String out = CommandRegistry.getInstance().execute("wheel enable " + host + ":" + port, "console-1");
        assertTrue(out, out.contains("Wheel connecting to " + host + ":" + port));
        idleUntil(() -> events.contains("button true ok 7"));

        assertEquals("1:MsgRegister(id=4242, type=1)", peerSide.get(peerSide.size() - 1));
        assertEquals(java.util.Arrays.asList("registered " + host, "button true ok 7"), events);
        assertTrue(manager.isEnabled());
        String status = CommandRegistry.getInstance().execute("wheel", "console-1");
        assertTrue(status, status.contains("MsgButtonEvent(pressed=true, action=ok, seq=7)"));

        CommandRegistry.getInstance().execute("wheel disable", "console-1");
        assertFalse(manager.isEnabled());
        idleUntil(() -> events.contains("reset"));
        assertEquals("reset", events.get(events.size() - 1));
        peer.close();
    }
}
