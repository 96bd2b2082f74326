package com.dorsazo.udplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;

import android.app.Application;

import com.dorsazo.udplib.bean.UDPCmdData;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * N8: the live app's end of the UDP live link (UdpManager.startUdpServer on its server port), with
 * the player's end played by a datagram socket on the client port; the broadcast address and the
 * two ports are pointed at loopback and free ports through their settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdpLiveLinkTest {

    @Test
    public void serverReceivesPlayerCommandsAndAnswers() throws Exception {
        ShadowSystemProperties.override("persist.sys.udp_live_address", "127.0.0.1");
        int serverPort;
        try (DatagramSocket free = new DatagramSocket(0)) {
            serverPort = free.getLocalPort();
        }
        ShadowSystemProperties.override("persist.sys.udp_live_server_port", String.valueOf(serverPort));
        Application app = initApp(true);

        BlockingQueue<UDPCmdData> received = new ArrayBlockingQueue<>(4);
        BlockingQueue<Boolean> started = new ArrayBlockingQueue<>(1);
        DatagramSocket player = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ShadowSystemProperties.override("persist.sys.udp_live_client_port", String.valueOf(player.getLocalPort()));
        UdpManager manager = UdpManager.get();
        manager.addUdpSocketListener(new UdpManager.UdpSocketListener() {
            @Override
            public void socketStarted() {
                started.offer(true);
            }

            @Override
            public void receiveUdpMulticast(UDPCmdData data) {
                received.offer(data);
            }
        });

        try {
            player.setSoTimeout(15000);

            manager.startUdpServer();
            assertNotNull("server socket started", started.poll(15, TimeUnit.SECONDS));

            // the player asks for the live stream
            UDPCmdData request = new UDPCmdData();
            request.setCmd("cmd_player_request_live");
            request.setScreenId(42L);
            byte[] bytes = new Gson().toJson(request).getBytes(StandardCharsets.UTF_8);
            player.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), serverPort));

            UDPCmdData got = received.poll(15, TimeUnit.SECONDS);
            assertNotNull(got);
            assertEquals("cmd_player_request_live", got.getCmd());
            assertEquals(42L, got.getScreenId());

            // the live app answers with the stream address, to the client port
            UDPCmdData answer = new UDPCmdData();
            answer.setCmd("cmd_live_yes_live");
            answer.setRtmpUrl("rtmp://127.0.0.1/live/42");
            manager.sendUdpMulticast(answer);

            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            player.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            UDPCmdData sent = new Gson().fromJson(text, UDPCmdData.class);
            assertEquals("cmd_live_yes_live", sent.getCmd());
            assertEquals("rtmp://127.0.0.1/live/42", sent.getRtmpUrl());
            assertTrue(text.contains("rtmpUrl"));
        } finally {
            player.close();
            manager.stopUdp();
        }
    }
}
