package com.dorsazo.udplib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * A UDP peer bound to localPort (address reuse on, broadcast allowed) that sends every datagram to
 * address:remotePort. The player end of the live link binds the client port and sends to the
 * server port.
 */
public class UDPClient implements ISocket {
    private static final int MAX_DATAGRAM = 64 * 1024;
    private final String address;
    private final int remotePort;
    private final int localPort;
    private volatile DatagramSocket socket;

    public UDPClient(String address, int remotePort, int localPort) {
        this.address = address;
        this.remotePort = remotePort;
        this.localPort = localPort;
    }

    @Override
    public void open() throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        try {
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(localPort));
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
    }

    @Override
    public byte[] receive() throws IOException {
        DatagramSocket s = socket;
        if (s == null) {
            throw new IOException("Socket not open");
        }
        DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        s.receive(packet);
        return Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
    }

    @Override
    public void send(byte[] data) throws IOException {
        DatagramSocket s = socket;
        if (s == null) {
            throw new IOException("Socket not open");
        }
        s.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), remotePort));
    }

    @Override
    public void close() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + localPort + " -> " + address + ":" + remotePort + "]";
    }
}
