/*
 * Final checked IOException subclass carrying a message, with or without an underlying cause.
 */
package app.net.ip;

import java.io.IOException;

public final class SocketChannelException extends IOException {

    public SocketChannelException(String message) {
        super(message);
    }

    public SocketChannelException(String message, Throwable cause) {
        super(message, cause);
    }

}
