package com.dorsazo.udplib;

/**
 * The live app's end of the live link: the same peer as UDPClient with the ports the other way
 * round (binds the server port, sends to the client port).
 */
public class UDPServer extends UDPClient {
    public UDPServer(String address, int remotePort, int localPort) {
        super(address, remotePort, localPort);
    }
}
