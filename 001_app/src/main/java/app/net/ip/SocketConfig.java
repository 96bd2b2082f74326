/*
 * Half-closure-aware channel configuration exposing linger and setters that return the config
 * itself for chaining.
 */
package app.net.ip;

public interface SocketConfig extends HalfClosableSocket {
    int getSoLinger();

    SocketConfig setAutoClose(boolean autoClose);

    SocketConfig setConnectTimeoutMillis(int connectTimeoutMillis);

    SocketConfig setKeepAlive(boolean keepAlive);

    SocketConfig setTcpNoDelay(boolean tcpNoDelay);
}
