/*
 * Holds the wire configuration and the JSON converters for the two handshake messages that
 * ChannelClient registers as ids 1 and 2. Each converter turns a message object into a JSON object
 * and back, and the wire configuration pairs a log formatter with the client class.
 */
package com.dorsazo.common.callnumber.core;

import app.json.JsonConverter;
import wire.Packets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageCodecs {

    /**
     * For packets of type 4 the log line is the packet id, a dash and the message's toString, e.g.
     * id 2 with an ack of version 7 gives "2-MsgHelloAck{serverVersion=7}"; other types use the
     * default format.
     */
    public static final class LogFormatter extends Packets.DefaultPacketFormatter {
        @Override
        public String format(Packets.Packet packet, Object msg) {
            switch (packet.type) {
            case 4:
                return packet.id + "-" + msg;
            default:
                return super.format(packet, msg);
            }
        }
    }

    static final Packets.WireConfig wireCodec = new Packets.WireConfig(new LogFormatter(), ChannelClient.class);

    /**
     * toJson accepts only MsgHello and fails the cast on anything else. Reading uses optLong and
     * optString, so a missing key yields a default value instead of an exception.
     */
    static final JsonConverter helloConverter = new JsonConverter() {
        @Override
        public JSONObject toJson(Object rawMsg) {
            MsgHello msg = (MsgHello)rawMsg;
            return encode(msg);
        }

        @Override
        public MsgHello fromJson(JSONObject json) {
            return new MsgHello(
                    json.optLong("clientVersion"),
                    json.optString("pkg")
            );
        }

        // JSONException is checked, so it is rethrown unchecked to fit toJson's signature.
        public JSONObject encode(MsgHello msg) {
            try {
                return new JSONObject()
                        .put("clientVersion", msg.clientVersion)
                        .put("pkg", msg.pkg);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * The ack carries only serverVersion; a missing key reads as 0 through optLong.
     */
    static final JsonConverter helloAckConverter = new JsonConverter() {
        @Override
        public JSONObject toJson(Object rawMsg) {
            MsgHelloAck msg = (MsgHelloAck)rawMsg;
            return encode(msg);
        }

        @Override
        public MsgHelloAck fromJson(JSONObject json) {
            return new MsgHelloAck(
                    json.optLong("serverVersion")
            );
        }

        public JSONObject encode(MsgHelloAck msg) {
            try {
                return new JSONObject()
                        .put("serverVersion", msg.serverVersion);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Sent by the client as soon as the wire connects, carrying the client version and the app's
     * package name.
     */
    static class MsgHello {
        public final long clientVersion;
        public final String pkg;

        MsgHello(long clientVersion, String pkg) {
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

    /**
     * The server's reply to the hello; ChannelClient stores its version when it moves to ready.
     */
    static class MsgHelloAck {
        public final long serverVersion;

        MsgHelloAck(long serverVersion) {
            this.serverVersion = serverVersion;
        }

        @Override
        public String toString() {
            return "MsgHelloAck{" +
                    "serverVersion=" + serverVersion +
                    '}';
        }
    }
}
