/*
 * A SUBSCRIBE message that pairs a topic collection with inherited properties. Equality, hashing
 * and text combine the superclass's partial forms with the subscriptions, and statefulSubscribe
 * wraps the message with packet and subscription identifiers.
 */
package app.mqtt.subscribe;

import app.nodelist.MqttTopic;

import datatypes.MqttProperties;
import message.MqttMessage;
import messagetype.MqttType;
import strings.StringJoiner;
import subscription.Subscribe;
import subscription.SubscribeTypes;

/**
 * A {@code SUBSCRIBE} message with its subscriptions.
 *
 * @see StatefulSubscribe
 */
public class MqttSubscribe extends MqttMessage implements Subscribe {

    private final MqttTopic subscriptions;

    public MqttSubscribe(MqttTopic subscriptions, MqttProperties properties) {
        super(properties);
        this.subscriptions = subscriptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MqttSubscribe))
            return false;

        MqttSubscribe that = (MqttSubscribe) o;
        // Two messages match only when the inherited state compared by partialEquals and the
        // subscriptions both match.
        return partialEquals(that)
                && subscriptions.equals(that.subscriptions);
    }

    @Override
    protected String describeFields() {
        return "subscriptions=" + subscriptions + StringJoiner.prepend(", ", super.describeFields());
    }

    @Override
    public MqttType getType() {
        return SubscribeTypes.typeOf(this);
    }

    @Override
    public int hashCode() {
        // Mixes the same two parts that equals compares, so equal messages hash equally.
        return 31 * partialHashCode() + subscriptions.hashCode();
    }


    /**
     * Returns a new stateful wrapper on each call; the message itself keeps no identifiers.
     */
    public StatefulSubscribe statefulSubscribe(int packetIdentifier, int subscriptionIdentifier) {
        return new StatefulSubscribe(this, packetIdentifier, subscriptionIdentifier);
    }

    public MqttTopic getSubscriptions() {
        return subscriptions;
    }

    @Override
    public String toString() {
        return "MqttSubscribe{" + describeFields() + "}";
    }
}
