/*
 * Marker type for PUBCOMP responses that adds no members to PacketResponse.
 */
package app.mqtt.reason;

import message.PacketResponse;

public interface PubCompPacket extends PacketResponse {
}
