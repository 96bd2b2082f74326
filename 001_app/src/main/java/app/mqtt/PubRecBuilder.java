/*
 * Builds a PubRecPacket from a reason code that defaults to success, with encoder.b() supplying
 * the packet id argument.
 */
package app.mqtt;

import I3.c_2;

import i3.i_2;
import i3.k_2;

public class PubRecBuilder
{
    private final c_2 encoder;

    private F4.c_2 reasonCode = PubRecPacket.SUCCESS_REASON;
    private k_2 propertySet;
    private i_2 userProperties = i_2.c;

    public PubRecBuilder(final c_2 encoder) {
        this.encoder = encoder;
    }

    public PubRecPacket build() {
        return new PubRecPacket(encoder.b(), reasonCode, propertySet, userProperties);
    }
}
