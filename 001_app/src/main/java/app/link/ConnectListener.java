package app.link;

import app.mqtt.MqttListener;

/**
 * Adds no members to MqttListener; ConnectStateHelper maps any instance to CONNECT.
 */
public interface ConnectListener extends MqttListener {

}
