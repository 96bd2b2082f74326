/*
 * Subclass of java.net.ConnectException that only passes a message string to its parent
 * constructor.
 */
package app.channel2;

import java.net.ConnectException;

public class ChannelConnectException extends ConnectException {
    public ChannelConnectException(String s) {
        super(s);
    }
}
