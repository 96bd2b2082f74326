/*
 * Acknowledgement message that puts its reason codes first in its field description and gets its
 * MQTT type from MqttTypes.typeOf. Equality accepts only MqttUnsubAck instances and then defers to
 * sameAs, while hashCode comes from computeHash, so comparison and hashing are both left to the
 * base class helpers. toString wraps describeFields in the class name.
 */
package mqtt.ack;

import app.nodelist.MqttTopic;
import app.mqttdata.MqttMessageInfo;
import app.mqttdata.MqttProperties;
import app.mqtttype.MqttType;
import app.mqttmessage.MqttMessage;
import app.mqttack.MqttTyped;
import app.mqttack.MqttTypes;
import app.util.StringJoiner;

public class MqttUnsubAck extends MqttMessage.MqttMessageBase.MqttAckBase implements MqttTyped {

    public MqttUnsubAck(int packetId,
                        MqttTopic topic,
                        MqttMessageInfo info,
                        MqttProperties properties) {
        super(packetId, topic, info, properties);
    }

    @Override
    protected String describeFields() {
        return "reasonCodes=" + reasonCodes() + StringJoiner.join(", ", super.describeFields());
    }

    @Override
    public MqttType getType() {
        return MqttTypes.typeOf(this);
    }

    @Override
    public int hashCode() {
        return computeHash();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MqttUnsubAck)) return false;
        return sameAs((MqttUnsubAck) obj);
    }

    @Override
    public String toString() {
        return "MqttUnsubAck{" + describeFields() + "}";
    }
}
