/*
 * Reports PUBCOMP as the packet type for any PubCompPacket, ignoring the argument.
 */
package app.mqtt.reason;

import message.MqttType;

public abstract class PubCompResponses {
    public static MqttType getType(PubCompPacket packet) {
        return MqttType.PUBCOMP;
    }
}
