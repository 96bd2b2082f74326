/*
 * Netty handler that turns WebSocket frames into plain byte buffers and back. On the inbound side,
 * binary and continuation frames are unwrapped to their ByteBuf payload, pings are answered with
 * pongs, a close frame closes the channel, a text frame closes it through the MQTT disconnect
 * utility, and any other frame is dropped. On the outbound side, each ByteBuf is wrapped in a
 * binary frame and anything else is written unchanged.
 */
package net.elvilio;

import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectUtil;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

public class WebSocketFrameHandler extends ChannelDuplexHandler {
    WebSocketFrameHandler() {
    }

    @Override
    public boolean isSharable() {
        // The handler keeps no per-channel state, so one instance may be added to several
        // pipelines.
        return true;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof WebSocketFrame)) {
            ctx.fireChannelRead(msg);
            return;
        }
        WebSocketFrame wrapper = ((WebSocketFrame) msg);
        if (msg instanceof BinaryWebSocketFrame || msg instanceof ContinuationWebSocketFrame) {
            // The payload's reference passes downstream with it, so the frame itself is not
            // released here.
            ctx.fireChannelRead(wrapper.content());
        } else if (msg instanceof TextWebSocketFrame) {
            wrapper.release();
            MqttDisconnectUtil.close(ctx.channel(), "Must not receive text websocket frames");
        } else if (msg instanceof CloseWebSocketFrame) {
            wrapper.release();
            ctx.close();
        } else if (msg instanceof PingWebSocketFrame) {
            // The pong reuses the ping's payload buffer, so nothing is released; it is written
            // from the channel's tail, and this handler's write passes it on unchanged because it
            // is not a ByteBuf.
            WebSocketFrame frame = new PongWebSocketFrame(wrapper.content());
            ctx.channel().writeAndFlush(frame);
        } else {
            wrapper.release();
        }
    }

    @Override
    public void write(final ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof ByteBuf) {
            ctx.write(new BinaryWebSocketFrame(((ByteBuf) msg)), promise);
        } else {
            ctx.write(msg, promise);
        }
    }
}
