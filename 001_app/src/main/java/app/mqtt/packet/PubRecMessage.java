/*
 * Builds MQTT PUBREC packets: newPubRec pairs the packet id with ReasonCode.SUCCESS, null and
 * default properties, while INSTANCE compares only by identity and hashes to the PUBREC ordinal.
 */
package app.mqtt.packet;

import app.mqtt.PubRecPacket;

import message.MessageType;

import mqtt.reason.ReasonCode;

import properties.MqttProperties;

public class PubRecMessage  {
  public static final PubRecMessage INSTANCE = new PubRecMessage();

  private PubRecMessage() {}

  public static PubRecPacket newPubRec(int packetId) {
    return new PubRecPacket(packetId, ReasonCode.SUCCESS, null, MqttProperties.DEFAULT);
  }



  @Override
  public boolean equals(Object o) {
    return this == o;
  }

  @Override
  public int hashCode() {
    return MessageType.PUBREC.ordinal();
  }

  @Override
  public String toString() {
    return "MqttPubRec{}";
  }
}
