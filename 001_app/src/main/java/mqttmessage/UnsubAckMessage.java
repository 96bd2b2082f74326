/*
 * Builds UNSUBACK messages for a message id, with a shared empty property list and default MQTT
 * properties. The singleton compares by identity and hashes to the UNSUBACK ordinal.
 */
package mqttmessage;

import collect.SimpleList;
import collect.SimpleLists;

import mqttprops.MqttProperties;

import mqtttype.MessageType;

import mqtt.ack.MqttUnsubAck;

public class UnsubAckMessage {

    public static final SimpleList properties = SimpleLists.of();

    public static final UnsubAckMessage INSTANCE = new UnsubAckMessage();

    private UnsubAckMessage() {
    }

    /**
     * Every call returns a new MqttUnsubAck sharing the same properties list.
     */
    public static MqttUnsubAck create(final int messageId) {
        return new MqttUnsubAck(messageId, properties, null, MqttProperties.DEFAULT);
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return MessageType.UNSUBACK.ordinal();
    }

    @Override
    public String toString() {
        return "MqttUnsubAck{" +
                '}';
    }
}
