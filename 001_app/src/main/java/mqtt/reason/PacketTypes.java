/*
 * Maps a PubRecPacket to its MQTT message type, always PUBREC.
 */
package mqtt.reason;

import types.MqttType;

public abstract class PacketTypes {
	public static MqttType typeOf(PubRecPacket packet) {
		return MqttType.PUBREC;
	}
}
