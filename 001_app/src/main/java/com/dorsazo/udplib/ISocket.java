package com.dorsazo.udplib;

import java.io.IOException;

/**
 * A datagram endpoint that ASocket runs: opened once, then receives on ASocket's thread and sends
 * from any thread until closed.
 */
public interface ISocket {
    void open() throws IOException;

    /** Blocks until a datagram arrives; returns its bytes. */
    byte[] receive() throws IOException;

    void send(byte[] data) throws IOException;

    void close();

    interface OnSocketStateListener {
        void onStarted();

        void onClosed();

        void onException(Exception e);
    }

    interface OnMessageReceivedListener {
        void onMessageReceived(byte[] data);
    }
}
