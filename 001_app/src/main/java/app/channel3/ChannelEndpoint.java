package app.channel3;

/**
 * One end of a packet channel (PacketConnection, SocketChannel): typed messages out, and state
 * changes and messages in, to the listener set once when it starts.
 */
public interface ChannelEndpoint {
    /** A ChannelState value. */
    int getState();

    void send(int type, Object data);

    /** Starts the channel; its events go to the listener on the main thread. */
    void setListener(ChannelEndpointListener listener);

    void close();

    String getUri();

    interface ChannelEndpointListener {
        void onStateChanged(ChannelEndpoint src, int state, Object data);

        void onMessageReceived(ChannelEndpoint src, int type, Object msg);
    }
}
