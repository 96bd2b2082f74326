/*
 * Extends a Netty channel with a call that shuts down only output.
 */
package app.net.ip;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

public interface DuplexSocket extends Channel {

    ChannelFuture shutdownOutput();
}
