package mqtt.client;

import mqtt.types.QosLevel;

/**
 * Fluent publish setup: topic() returns options whose QoS, retained and payload setters each
 * return the options, so calls can be chained.
 */
public interface MqttTopicOps {

  MqttPublishOptions topic(String topic);

  interface MqttPublishOptions extends MqttTopicOps {
    MqttPublishOptions setQos(QosLevel qos);

    MqttPublishOptions setRetained(boolean retained);

    MqttPublishOptions setPayload(byte[] payload);
  }
}
