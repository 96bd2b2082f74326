/*
 * Enumerates two MQTT protocol versions, 3.1.1 and 5.0, as plain constants.
 */
package app.mqtt4;

public enum MqttVersion {
    MQTT_3_1_1,
    MQTT_5_0
}
