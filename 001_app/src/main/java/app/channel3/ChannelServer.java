package app.channel3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connection.Codec;
import socket.ServerChannel;
import socket.SocketChannel;

/**
 * A named TCP channel server (socket.ServerChannel underneath): each client it accepts gets a
 * ChannelState (its address and channel state), and the listeners hear of clients changing and of
 * their messages. Everything runs on the main thread.
 */
public class ChannelServer {

    public interface ChannelServerListener {
        void onChannelUpdated(ChannelState clientInfo);

        /** Returns whether the message was handled. */
        boolean onChannelMessage(ChannelState clientInfo, int what, Object msg);

        void onAcceptorStateChanged(ChannelAcceptor acceptor, boolean alive);
    }

    /** One accepted client. */
    public static class ChannelState {
        /** The client's address and port. */
        public final String socketPath;
        public final int port;
        final ChannelEndpoint endpoint;
        /** An app.channel3.ChannelState value: 4 once the client is ready. */
        public int status;

        ChannelState(String socketPath, int port, ChannelEndpoint endpoint) {
            this.socketPath = socketPath;
            this.port = port;
            this.endpoint = endpoint;
        }

        @Override
        public String toString() {
            return "ChannelState{" + socketPath + ":" + port + ", " + app.channel3.ChannelState.describe(status) + "}";
        }
    }

    public class Builder {
        private int port;
        private Codec codec;

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setCodec(Codec codec) {
            this.codec = codec;
            return this;
        }

        /** Listens on the port; a server already running is stopped first. */
        public void start() {
            stop();
            ServerChannel server = new ServerChannel(name, port, codec);
            acceptor = server;
            server.setListener(acceptorListener);
        }
    }

    private final String name;
    private final List<ChannelServerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ChannelState> clients = new ArrayList<>();
    private ChannelAcceptor acceptor;

    private final ChannelAcceptor.ChannelAcceptorListener acceptorListener = new ChannelAcceptor.ChannelAcceptorListener() {
        @Override
        public void onChannelAccepted(ChannelAcceptor from, ChannelEndpoint endpoint) {
            if (from != acceptor) {
                endpoint.close();
                return;
            }
            SocketChannel socket = endpoint instanceof SocketChannel ? (SocketChannel) endpoint : null;
            ChannelState client = new ChannelState(socket != null ? socket.host : endpoint.getUri(),
                    socket != null ? socket.port : 0, endpoint);
            clients.add(client);
            endpoint.setListener(new ChannelEndpoint.ChannelEndpointListener() {
                @Override
                public void onStateChanged(ChannelEndpoint src, int state, Object data) {
                    client.status = state;
                    if (state == 1) {
                        clients.remove(client);
                    }
                    for (ChannelServerListener l : listeners) {
                        l.onChannelUpdated(client);
                    }
                }

                @Override
                public void onMessageReceived(ChannelEndpoint src, int type, Object msg) {
                    for (ChannelServerListener l : listeners) {
                        if (l.onChannelMessage(client, type, msg)) {
                            return;
                        }
                    }
                }
            });
        }

        @Override
        public void onAcceptorEvent(ChannelAcceptor from, int state, Object data) {
            if (from != acceptor) {
                return;
            }
            for (ChannelServerListener l : listeners) {
                l.onAcceptorStateChanged(from, state == 3);
            }
        }
    };

    public ChannelServer(String name) {
        this.name = name;
    }

    public Builder newBuilder() {
        return new Builder();
    }

    public void addListener(ChannelServerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChannelServerListener listener) {
        listeners.remove(listener);
    }

    /** The clients connected now. */
    public List<ChannelState> getClients() {
        return new ArrayList<>(clients);
    }

    public void sendMessage(ChannelState client, int type, Object msg) {
        client.endpoint.send(type, msg);
    }

    /** Closes every client and stops listening. */
    public void stop() {
        for (ChannelState client : new ArrayList<>(clients)) {
            client.endpoint.close();
        }
        clients.clear();
        if (acceptor != null) {
            acceptor.close();
            acceptor = null;
        }
    }
}
