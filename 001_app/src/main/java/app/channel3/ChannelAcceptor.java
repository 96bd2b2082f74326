package app.channel3;

/**
 * The listening side of packet channels (SocketServer): each client it accepts is a new
 * ChannelEndpoint handed to the listener, as are its own state changes.
 */
public interface ChannelAcceptor {
    /** Starts listening; events go to the listener on the main thread. */
    void setListener(ChannelAcceptorListener listener);

    void close();

    interface ChannelAcceptorListener {
        void onChannelAccepted(ChannelAcceptor acceptor, ChannelEndpoint endpoint);

        void onAcceptorEvent(ChannelAcceptor acceptor, int state, Object data);
    }
}
