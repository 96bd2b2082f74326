package com.dorsazo.udplib;

/**
 * Runs an ISocket: start() opens it and receives on a thread of its own, handing each datagram to
 * the message listener; failures go to the state listener's onException, close() ends it.
 */
public class ASocket {
    private final ISocket socket;
    private volatile boolean started;
    private volatile Thread receiveThread;
    private volatile ISocket.OnMessageReceivedListener messageListener;
    private volatile ISocket.OnSocketStateListener stateListener;

    public ASocket(ISocket socket) {
        this.socket = socket;
    }

    public void setOnMessageReceivedListener(ISocket.OnMessageReceivedListener listener) {
        this.messageListener = listener;
    }

    public void setOnSocketStateListener(ISocket.OnSocketStateListener listener) {
        this.stateListener = listener;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(this::runReceive, "ASocket-" + socket);
        receiveThread = thread;
        thread.start();
    }

    private void runReceive() {
        Thread self = Thread.currentThread();
        try {
            socket.open();
        } catch (Exception e) {
            failed(self, e);
            return;
        }
        ISocket.OnSocketStateListener state = stateListener;
        synchronized (this) {
            if (receiveThread != self) {
                socket.close();
                return;
            }
            if (state != null) {
                state.onStarted();
            }
        }
        while (receiveThread == self) {
            byte[] data;
            try {
                data = socket.receive();
            } catch (Exception e) {
                failed(self, e);
                return;
            }
            ISocket.OnMessageReceivedListener listener = messageListener;
            if (listener != null) {
                listener.onMessageReceived(data);
            }
        }
    }

    /** A failure of the current run (not one caused by close()) stops it and is reported. */
    private void failed(Thread self, Exception e) {
        synchronized (this) {
            if (receiveThread != self) {
                return;
            }
            receiveThread = null;
            started = false;
        }
        socket.close();
        ISocket.OnSocketStateListener state = stateListener;
        if (state != null) {
            state.onException(e);
        }
    }

    public void write(byte[] data) {
        try {
            socket.send(data);
        } catch (Exception e) {
            ISocket.OnSocketStateListener state = stateListener;
            if (state != null) {
                state.onException(e);
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            receiveThread = null;
        }
        socket.close();
        ISocket.OnSocketStateListener state = stateListener;
        if (state != null) {
            state.onClosed();
        }
    }

    public boolean isStart() {
        return started;
    }

    public boolean isConnected() {
        return started;
    }
}
