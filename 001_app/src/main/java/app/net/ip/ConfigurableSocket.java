/*
 * Combines a duplex socket channel with access to its socket configuration.
 */
package app.net.ip;

public interface ConfigurableSocket extends DuplexSocket {
    SocketConfig config();
}
