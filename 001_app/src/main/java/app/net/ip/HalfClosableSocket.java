package app.net.ip;

import app.channel2.StreamChannel;

/**
 * Stream channel that reports whether half-closure is allowed.
 */
public interface HalfClosableSocket extends StreamChannel {

    /**
     * Returns {@code true} if and only if this socket has been configured to allow half-closure.
     */
    boolean isAllowHalfClosure();
}
