package app.screen.net;

import android.util.SparseArray;

import app.core.Logger2;
import app.json.JsonConverter;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import wire.Packets;

/**
 * The message codecs of one channel, by message type. A message travels as a wire.Packets message
 * packet (type PACKET_TYPE_MSG) whose id is the message type and whose body the type's handler
 * wrote. Handlers are registered before the channel starts and only read afterwards, so decoding
 * may run on a wire's receive thread.
 */
public class MessageRouter implements PacketHandler {
    private final String tag;
    private final SparseArray<MessageHandler> handlers = new SparseArray<>();

    public MessageRouter(String tag) {
        this.tag = tag;
    }

    /** A JSON message type: the body is the UTF-8 text of the converter's JSON object. */
    public static class JsonMsgHandler<T> implements MessageHandler<T> {
        private final JsonConverter<T> converter;

        public JsonMsgHandler(JsonConverter<T> converter) {
            this.converter = converter;
        }

        @Override
        public byte[] encode(T msg) {
            JSONObject json = converter.toJson(msg);
            return (json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public T decode(byte[] bytes, int offset, int size) {
            try {
                return converter.fromJson(new JSONObject(new String(bytes, offset, size, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public void register(int type, MessageHandler handler) {
        if (handlers.get(type) != null) {
            throw new IllegalArgumentException(tag + ": message type " + type + " registered twice!");
        }
        handlers.put(type, handler);
    }

    public void registerJson(int type, JsonConverter converter) {
        register(type, new JsonMsgHandler(converter));
    }

    /** Encodes msg as a message packet of this type; an unregistered type throws. */
    @Override
    public Packets.Packet encode(int type, Object msg) {
        MessageHandler handler = handlers.get(type);
        if (handler == null) {
            throw new IllegalArgumentException(tag + ": no handler for message type " + type);
        }
        Packets.Packet packet = Packets.Packet.obtain(Packets.PACKET_TYPE_MSG, type);
        packet.setData(handler.encode(msg));
        return packet;
    }

    /** Decodes the body of a message packet whose id is the message type. */
    @Override
    public Object handle(Packets.Packet packet) {
        if (packet.type != Packets.PACKET_TYPE_MSG) {
            return null;
        }
        MessageHandler handler = handlers.get(packet.id);
        if (handler == null) {
            Logger2.warnFormat(tag, "%s~ no handler for message type:%d", "MessageRouter", packet.id);
            return null;
        }
        try {
            return handler.decode(packet.data == null ? new byte[0] : packet.data, packet.offset, packet.size);
        } catch (RuntimeException e) {
            Logger2.warnFormat(tag, "%s~ decode message type:%d failed: %s", "MessageRouter", packet.id, e);
            return null;
        }
    }
}
