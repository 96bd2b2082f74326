/*
 * Maps any ConnectListener, null included, to the MQTT 3 CONNECT type.
 */
package app.link;

import com.hivemq.client.mqtt.mqtt3.message.Mqtt3MessageType;

public abstract class ConnectStateHelper {

    public static Mqtt3MessageType stateOf(ConnectListener listener) {
        return Mqtt3MessageType.CONNECT;
    }
}
