package api.mockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.net.TrafficStats;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.NetworkUtils;

/**
 * N9: discovery of a linked-screen group server by multicast (group 239.255.255.234, port 3333 or
 * its setting, here a free port): the server broadcasts "Linkmove#name#channel#ip" and a client
 * listening for the same name and channel gets the server's address; another channel's broadcast
 * is not taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ChannelServerResolverTest.ShadowSocketTags.class)
public class ChannelServerResolverTest {

    /** Socket traffic tags are a kernel feature the JVM lacks: tagging does nothing here. */
    @Implements(TrafficStats.class)
    public static class ShadowSocketTags {
        @Implementation
        protected static void tagDatagramSocket(DatagramSocket socket) {
        }

        @Implementation
        protected static void untagDatagramSocket(DatagramSocket socket) {
        }
    }

    private static class Got implements ChannelServerResolver.Listener {
        final List<String> payloads = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onPayload(String payload) {
            payloads.add(payload);
        }
    }

    @Test
    public void clientFindsTheServerOfItsChannel() throws Exception {
        Application app = initApp(true);
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("torralix.discovery.port", String.valueOf(free.getLocalPort()));
        }

        ChannelServerResolver server = new ChannelServerResolver(new Got());
        server.startBroadcasting(7L, "shop");
        Got client = new Got();
        ChannelServerResolver resolver = new ChannelServerResolver(client);
        resolver.startListening(7L, "shop");
        Got other = new Got();
        ChannelServerResolver otherResolver = new ChannelServerResolver(other);
        otherResolver.startListening(8L, "shop");

        long end = System.currentTimeMillis() + 20000;
        while (client.payloads.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
        resolver.stop();
        otherResolver.stop();

        assertFalse("no server found", client.payloads.isEmpty());
        String address = client.payloads.get(0);
        assertNotNull(address);
        assertFalse(address.isEmpty());
        assertTrue(other.payloads.toString(), other.payloads.isEmpty());
    }

    private static boolean send(MulticastSocket socket, int port, String text) {
        byte[] bytes = text.getBytes();
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("239.255.255.234"), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Test
    public void anEmptyPacketDoesNotEndListening() throws Exception {
        initApp(true);
        if (System.getProperty("torralix.discovery.port") == null) {
            try (DatagramSocket free = new DatagramSocket(0)) {
                System.setProperty("torralix.discovery.port", String.valueOf(free.getLocalPort()));
            }
        }
        int port = Integer.getInteger("torralix.discovery.port");
        Got client = new Got();
        ChannelServerResolver resolver = new ChannelServerResolver(client);
        resolver.startListening(7L, "shop");

        // Once the client hears packets, an empty one arrives, then the server's broadcast.
        try (MulticastSocket sender = new MulticastSocket()) {
            NetworkInterface nic = NetworkUtils.findPhysicalInterface();
            if (nic != null) {
                sender.setNetworkInterface(nic);
            }
            waitFor("listening", () -> send(sender, port, "hello") && !client.messages.isEmpty());
            send(sender, port, "");
            waitFor("payload", () -> send(sender, port, "Linkmove#shop#7#10.0.0.9") && !client.payloads.isEmpty());
        } finally {
            resolver.stop();
        }
        assertEquals("10.0.0.9", client.payloads.get(0));
    }
}
