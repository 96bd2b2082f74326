package app.screen.net;

import wire.Packets;

/**
 * The message codec of a channel: a received message packet into its message object, and a
 * message into a packet to send.
 */
public interface PacketHandler {
    /** A message packet of this type carrying msg. */
    Packets.Packet encode(int type, Object msg);

    /** The decoded message, or null for an unknown type or a body that does not decode. */
    Object handle(Packets.Packet packet);
}
