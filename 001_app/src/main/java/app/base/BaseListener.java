/*
 * Abstract MQTT stateful-message subclass whose constructor passes null and 0 upward.
 */
package app.base;

import com.hivemq.client.internal.mqtt.message.MqttStatefulMessage;

public abstract class BaseListener extends MqttStatefulMessage.WithId {

    protected BaseListener() {
        super(null, 0);
    }
}
