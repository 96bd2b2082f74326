package app.net.ip;

import app.channel2.Channel;
import app.channel2.ChannelFuture;

/**
 * Channel that can shut down its output side alone, returning a ChannelFuture.
 */
public interface DuplexSocket extends Channel {

    ChannelFuture shutdownOutput();
}
