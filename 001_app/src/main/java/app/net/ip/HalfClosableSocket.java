package app.net.ip;

import io.netty.channel.ChannelConfig;

/**
 * Stream channel that reports whether half-closure is allowed.
 */
public interface HalfClosableSocket extends ChannelConfig {

    /**
     * Returns {@code true} if and only if this socket has been configured to allow half-closure.
     */
    boolean isAllowHalfClosure();
}
