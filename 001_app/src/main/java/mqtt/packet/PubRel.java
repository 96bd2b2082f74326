/*
 * Only one instance exists because the constructor is private; equals is identity, and hashCode is
 * the ordinal of m4.a_2.PUBREL. create passes the packet identifier to Q3.a_2 with fixed remaining
 * arguments.
 */
package mqtt.packet;

import G4.c_2;

import i3.i_2;

public class PubRel {
    public static final PubRel INSTANCE = new PubRel();

    private PubRel() {}

    public static Q3.a_2 create(int packetIdentifier) {
        return new Q3.a_2(packetIdentifier, c_2.SUCCESS, null, i_2.c);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return m4.a_2.PUBREL.ordinal();
    }

    @Override
    public String toString() {
        return "MqttPubRel{}";
    }
}
