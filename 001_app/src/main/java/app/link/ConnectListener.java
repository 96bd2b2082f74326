package app.link;

import com.hivemq.client.mqtt.mqtt3.message.Mqtt3Message;

/**
 * Adds no members to Mqtt3Message; ConnectStateHelper maps any instance to CONNECT.
 */
public interface ConnectListener extends Mqtt3Message {

}
