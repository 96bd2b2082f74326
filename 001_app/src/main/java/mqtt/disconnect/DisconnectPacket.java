/*
 * Value object for an MQTT DISCONNECT message. The base Body holds the reason code, reason string
 * and user properties, and this class adds the session expiry interval and the server reference.
 * Equality, hashing and toString each combine the base parts with these two fields. toBuilder
 * copies all fields into a builder, so a changed copy can be made without touching this packet.
 */
package mqtt.disconnect;

import compat.LongCompat;
import datatypes.MqttMessageInfo;
import datatypes.MqttProperties;
import disconnection.ReasonCarrier;
import disconnection.ReasonCarrierTypes;
import disconnection.ReasonCodeValue;
import message.MqttMessage;
import types.MqttType;
import util.StringJoiner;

import java.util.Objects;

public class DisconnectPacket extends MqttMessage.WithReason.Body implements ReasonCarrier {
	/**
	 * Shared default packet with the default reason, the -1 "unset" interval, no server reference,
	 * no reason string and empty user properties.
	 */
	public static final DisconnectPacket DEFAULT = new DisconnectPacket(DEFAULT_REASON, -1, null, null, MqttProperties.EMPTY);

	private final long sessionExpiryInterval2;
	private final MqttMessageInfo serverReference2;

	public DisconnectPacket(
			ReasonCodeValue reasonCode,
			long sessionExpiryInterval, 
			MqttMessageInfo serverReference,
			MqttMessageInfo reasonString,
			MqttProperties userProperties) {
		super(reasonCode, reasonString, userProperties);

		this.sessionExpiryInterval2 = sessionExpiryInterval;
		this.serverReference2 = serverReference;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DisconnectPacket)) {
			return false;
		} else {
			DisconnectPacket p = (DisconnectPacket)o;
			// Equal only if base fields match, intervals are equal, and server references are
			// equal or both null.
			return !this.baseEquals(p) ? false : (this.sessionExpiryInterval2 != p.sessionExpiryInterval2 ? false : Objects.equals(this.serverReference2, p.serverReference2));
		}
	}

	@Override
	protected String toStringBody() {
		// Example: with interval 30 and no server reference, this gives "reasonCode=<code>,
		// sessionExpiryInterval=30" followed by the base body joined with ", ". With interval -1
		// that part is left out.
		return "reasonCode=" + this.getReasonCode() + (this.sessionExpiryInterval2 == -1L ? "" : ", sessionExpiryInterval=" + this.sessionExpiryInterval2) + (this.serverReference2 != null ? ", serverReference=" + this.serverReference2 : "") + StringJoiner.join(", ", super.toStringBody());
	}

	@Override
	public MqttType getType() {
		return ReasonCarrierTypes.typeOf(this);
	}

	@Override
	public int hashCode() {
		// Mixes the same fields equals compares: base hash times 31 plus the interval's hash, then
		// times 31 plus the reference's null-safe hash.
		int hashCode = this.baseHashCode() * 31 + LongCompat.hashCode(this.sessionExpiryInterval2);
		hashCode = hashCode * 31 + Objects.hashCode(this.serverReference2);
		return hashCode;
	}

	public DisconnectBuilder.ConcreteBuilder toBuilder() {
		return new DisconnectBuilder.ConcreteBuilder(this);
	}

	public MqttMessageInfo getServerReference() {
		return this.serverReference2;
	}

	public long getSessionExpiryInterval() {
		return this.sessionExpiryInterval2;
	}

	@Override
	public String toString() {
		return "MqttDisconnect{" + this.toStringBody() + "}";
	}
}
