/*
 * Creates HiveMQ MQTT client builders that are already set to protocol version 3.
 */
package connection;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;

public abstract class ClientFactory {
    /**
     * Each call returns a new builder, so no configuration is shared between callers.
     */
    public static Mqtt3ClientBuilder create() {
        return MqttClient.builder().useMqttVersion3();
    }
}
