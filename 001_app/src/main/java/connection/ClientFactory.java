package connection;

import app.mqtt2.MqttClientBuilder;

public abstract class ClientFactory {
    /**
     * Every call creates a new builder; nothing is cached or shared.
     */
    public static Transport create() {
        return new MqttClientBuilder();
    }
}
