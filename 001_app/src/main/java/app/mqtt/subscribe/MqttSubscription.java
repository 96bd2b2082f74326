/*
 * Holds one subscription's topic filter and options and converts the options to and from the
 * single byte laid out in the table below. toByte packs the retain handling, the two flags and the
 * QoS code, and the static helpers each mask one field back out of a byte.
 */
package app.mqtt.subscribe;

import datatypes.TopicFilter;
import qos.Qos;
import subscription.RetainHandling;

/*
 * Subscription options byte:
 *
 * | BitPosition | Description            | Length (in bits) |
 * |-------------|------------------------|------------------|
 * |         4-5 | Retain Handling        |                2 |
 * |           3 | Retain As Published    |                1 |
 * |           2 | No Local               |                1 |
 * |         0-1 | Maximum QoS            |                2 |
 */
public class MqttSubscription {

    private final TopicFilter topicFilter;
    private final Qos qos;
    private final boolean noLocal;
    private final RetainHandling retainHandling;
    private final boolean retainAsPublished;

    public MqttSubscription(TopicFilter topicFilter, Qos qos, boolean noLocal, RetainHandling retainHandling, boolean retainAsPublished) {
        this.topicFilter = topicFilter;
        this.qos = qos;
        this.noLocal = noLocal;
        this.retainHandling = retainHandling;
        this.retainAsPublished = retainAsPublished;
    }

    public static boolean isNoLocal(byte options) {
        return (options & 4) != 0;
    }

    public static Qos qosFromByte(byte options) {
        return Qos.fromCode(options & 3);
    }

    public static boolean isRetainAsPublished(byte options) {
        return (options & 8) != 0;
    }

    public static RetainHandling retainHandlingFromByte(byte options) {
        // Mask 48 keeps bits 4 and 5 before the shift, so a byte with bit 7 set, which is
        // sign-extended when widened to int, still yields a code from 0 to 3.
        return RetainHandling.fromCode((options & 48) >> 4);
    }

    private String fieldsToString() {
        return "topicFilter=" + this.topicFilter + ", qos=" + this.qos + ", noLocal=" + this.noLocal + ", retainHandling=" + this.retainHandling + ", retainAsPublished=" + this.retainAsPublished;
    }

    public byte toByte() {
        // Example: retain handling 2, retain-as-published true, no local false and QoS 1 give 32,
        // then 40, then 41 (0x29); the decoders read 41 back as QoS 1, no local false,
        // retain-as-published true and retain handling 2.
        byte options = (byte)(this.retainHandling.getCode() << 4);
        if (this.retainAsPublished) {
            options = (byte)(options | 8);
        }

        if (this.noLocal) {
            options = (byte)(options | 4);
        }

        // The QoS code is ORed in unmasked, so it relies on that code fitting in bits 0 and 1.
        options |= this.qos.getCode();
        return options;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof MqttSubscription)) {
            return false;
        } else {
            MqttSubscription other = (MqttSubscription)o;
            return this.topicFilter.equals(other.topicFilter) && this.qos == other.qos && this.noLocal == other.noLocal && this.retainHandling == other.retainHandling && this.retainAsPublished == other.retainAsPublished;
        }
    }

    public Qos getQos() {
        return this.qos;
    }

    public TopicFilter getTopicFilter() {
        return this.topicFilter;
    }

    /**
     * Combines the same five fields that equals compares, so equal subscriptions always hash
     * equally.
     */
    public int hashCode() {
        int result = this.topicFilter.hashCode();
        result = 31 * result + this.qos.hashCode();
        result = 31 * result + Boolean.hashCode(this.noLocal);
        result = 31 * result + this.retainHandling.hashCode();
        result = 31 * result + Boolean.hashCode(this.retainAsPublished);
        return result;
    }

    public String toString() {
        return "MqttSubscription{" + this.fieldsToString() + "}";
    }
}
