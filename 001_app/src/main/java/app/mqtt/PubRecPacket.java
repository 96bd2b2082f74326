/*
 * PUBREC packet type that passes its fields to the superclass and is equal only to other
 * PubRecPacket instances.
 */
package app.mqtt;

import e4.l_2;

import i3.i_2;
import i3.k_2;

import y3.c_2;

public class PubRecPacket extends c_2.a_2.a_3.a_4 implements F4.b_2
{
    /**
     * Default reason code of a PUBREC.
     */
    public static final F4.c_2 SUCCESS_REASON = F4.c_2.SUCCESS;

    public PubRecPacket(final int packetId, final F4.c_2 reasonCode, final k_2 mqttMessageInfo, final i_2 properties)
    {
        super(packetId, reasonCode, mqttMessageInfo, properties);
    }

    @Override
    public w4.b_2 getType()
    {
        return F4.a_2.a(this);
    }

    @Override
    public int hashCode()
    {
        return e();
    }
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Rejects other types before the field comparison, so another class with the same fields
        // never matches.
        if (!(obj instanceof PubRecPacket))
        {
            return false;
        }
        return k((PubRecPacket) obj);
    }
    @Override
    public String toString()
    {
        // Starts with MqttPubRec{reasonCode= and appends further text derived from the superclass.
        return "MqttPubRec{reasonCode=" + j() + l_2.a(", ", super.g()) + '}';
    }
}
