/*
 * Session contract that supplies its client and options. The default QoS is at-most-once.
 */
package mqtt.client;

import mqtt.core.ClientHandle;
import mqtt.types.MqttOptions;
import mqtt.types.QosLevel;

public interface MqttSession {

  QosLevel defaultQos = QosLevel.AT_MOST_ONCE;

  ClientHandle getClient();

  MqttOptions getOptions();
}
