/*
 * Connection exposing topic operations. MqttResultHandler adds publish options and a result.
 */
package mqtt.client;

public interface MqttConnection
    extends MqttTopicOps {

  interface MqttResultHandler
      extends MqttConnection, MqttTopicOps.MqttPublishOptions {
    Object getResult();
  }
}
