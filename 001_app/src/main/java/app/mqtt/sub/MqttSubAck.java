/*
 * Models the acknowledgement of a subscribe request as a subclass of the shared MQTT ack base.
 * Equality and hashing reuse the base class's field comparison and field hash. The text form puts
 * the reason codes ahead of the base class's own field description.
 */
package app.mqtt.sub;

import app.core.StringJoiner;
import app.mqtt.MqttMessage;
import app.mqtt.MqttProperties;
import app.mqtt.MqttMessageInfo;
import app.mqtt.MqttType;
import app.mqtt.MqttTyped;
import app.mqtt.MqttTypeResolver;
import app.nodelist.MqttTopic;

public class MqttSubAck extends MqttMessage.MqttMessageBase.MqttAckBase implements MqttTyped {
    public MqttSubAck(int id, MqttTopic mqttTopic, MqttMessageInfo info, MqttProperties mqttProperties) {
        super(id, mqttTopic, info, mqttProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // An instanceof test lets subclass instances compare equal too, as long as fieldsEqual
        // agrees.
        if (!(obj instanceof MqttSubAck)) {
            return false;
        }

        return fieldsEqual((MqttSubAck) obj);
    }

    @Override
    protected String describeFields() {
        return "reasonCodes=" + getReasonCodes() + StringJoiner.prepend(", ", super.describeFields());
    }

    @Override
    public MqttType getType() {
        // The type is looked up from this instance through the resolver each time, not kept as a
        // constant.
        return MqttTypeResolver.getType(this);
    }

    @Override
    public int hashCode() {
        return fieldsHashCode();
    }

    @Override
    public String toString() {
        return "MqttSubAck{" + describeFields() + "}";
    }
}
