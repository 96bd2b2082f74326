/*
 * Defines the channel's handshake messages and their JSON codecs. packetCodec pairs
 * PacketFormatter with the value 4096 and is given to the SocketWire that ChannelClient opens. The
 * client sends Hello with its version and package name as type 1, and the server replies with
 * HelloAck carrying its version as type 2. Each MessageCodec turns these objects into JSON text
 * and back.
 */
package com.dorsazo.channel.old;

import org.json.JSONException;
import org.json.JSONObject;

import wire.MessageCodec;
import wire.SocketWire;

public abstract class ChannelMessages {
    static final SocketWire.Config packetCodec = new SocketWire.Config(new PacketFormatter(), 4096);

    public static final int MSG_TYPE_HELLO = 1;
    public static final int MSG_TYPE_HELLO_ACK = 2;

    public static final class PacketFormatter extends SocketWire.BaseFormatter {
        @Override
        public String format(SocketWire.Packet packet, Object body) {
            switch (packet.kind) {
                case 4:
                    return packet.type + "-" + body;
            }
            return super.format(packet, body);
        }
    }

    static class Hello {
        public final long clientVersion;
        public final String pkg;

        Hello(long clientVersion, String pkg) {
            this.clientVersion = clientVersion;
            this.pkg = pkg;
        }

        @Override
        public String toString() {
            return "MsgHello{" +
                    "clientVersion=" + clientVersion +
                    ", pkg='" + pkg + '\'' +
                    '}';
        }
    }

    static class HelloAck {
        public final long serverVersion;

        HelloAck(long serverVersion) {
            this.serverVersion = serverVersion;
        }

        @Override
        public String toString() {
            return "MsgHelloAck{" +
                    "serverVersion=" + serverVersion +
                    '}';
        }
    }

    static final MessageCodec helloConverter = new MessageCodec() {
        @Override
        public String encode(Object msg) throws JSONException {
            // The cast means a message of any other class fails with ClassCastException.
            return encodeHello((Hello) msg);
        }

        // optLong and optString fill missing fields with 0 and an empty string instead of
        // throwing, so only malformed JSON throws here.
        @Override
        public Hello decode(String text) throws JSONException {
            JSONObject json = new JSONObject(text);
            long clientVersion = json.optLong("clientVersion");
            String pkg = json.optString("pkg");
            return new Hello(clientVersion, pkg);
        }

        public String encodeHello(Hello msg) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("clientVersion", msg.clientVersion);
            json.put("pkg", msg.pkg);
            return json.toString();
        }
    };

    static final MessageCodec helloAckConverter = new MessageCodec() {
        @Override
        public String encode(Object msg) throws JSONException {
            return encodeHelloAck((HelloAck) msg);
        }

        @Override
        public HelloAck decode(String text) throws JSONException {
            JSONObject json = new JSONObject(text);
            return new HelloAck(json.optLong("serverVersion"));
        }

        public String encodeHelloAck(HelloAck msg) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("serverVersion", msg.serverVersion);
            return json.toString();
        }
    };
}
