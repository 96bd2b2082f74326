/*
 * Maps Netty's InternetProtocolFamily onto the JDK's StandardProtocolFamily for use with java.net
 * channel APIs, so IPv4 becomes INET and IPv6 becomes INET6.
 */
package app.net;

import io.netty.channel.socket.InternetProtocolFamily;

import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;

abstract class ProtocolFamilies {
    public static ProtocolFamily convert(InternetProtocolFamily ipv) {
        // Switching on a null enum throws NullPointerException before any case is reached.
        switch (ipv) {
            case IPv4: {
                return StandardProtocolFamily.INET;
            }
            case IPv6: {
                return StandardProtocolFamily.INET6;
            }
            // Any constant other than IPv4 or IPv6 is rejected.
            default: {
                throw new IllegalArgumentException();
            }
        }
    }
}
