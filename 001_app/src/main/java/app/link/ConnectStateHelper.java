package app.link;

import app.mqtt.MqttType;

public abstract class ConnectStateHelper {

    /**
     * The listener is ignored, so every argument, null included, yields CONNECT.
     */
    public static MqttType stateOf(ConnectListener listener) {
        return MqttType.CONNECT;
    }
}
