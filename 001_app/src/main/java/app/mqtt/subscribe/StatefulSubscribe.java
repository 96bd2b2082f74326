package app.mqtt.subscribe;

import message.PlayerNode;

/**
 * Stateful form of a {@code SUBSCRIBE} message, carrying a packet identifier
 * and a subscription identifier.
 */
public class StatefulSubscribe extends PlayerNode.PlayerNodeBase {

    /**
     * -1 means no subscription identifier; describeState then omits it.
     */
    private final int subscriptionIdentifier;

    /**
     * Package-private; built through MqttSubscribe.statefulSubscribe.
     */
    StatefulSubscribe(MqttSubscribe stateless, int packetIdentifier, int subscriptionIdentifier) {
        super(stateless, packetIdentifier);

        this.subscriptionIdentifier = subscriptionIdentifier;
    }

    @Override
    protected String describeState() {
        // Appended straight after the parent's state, with no separator.
        return super.describeState() + (subscriptionIdentifier != -1 ? ("subscriptionIdentifier=" + subscriptionIdentifier) : "");
    }

    /**
     * @return the subscription identifier, or -1 if there is none.
     */
    public int getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }

    @Override
    public String toString() {
        return "MqttStatefulSubscribe{" + describeState() + "}";
    }
}
