/*
 * Collects the fields of an MQTT DISCONNECT and builds a DisconnectPacket from them. A builder
 * starts either from defaults or from a copy of an existing packet, through toBuilder. Setters
 * check their input and return self() so chained calls keep the concrete builder type.
 */
package mqtt.disconnect;

import checks.MqttStrings;
import datatypes.MqttMessageInfo;
import datatypes.MqttProperties;
import disconnection.ReasonCarrier;
import disconnection.ReasonCodeValue;
import util.Checks;

public abstract class DisconnectBuilder {
	private ReasonCodeValue reasonCode;
	private long sessionExpiryInterval;
	private MqttMessageInfo serverReference;
	private MqttMessageInfo reasonString;
	private MqttProperties userProperties;

	DisconnectBuilder() {
		this.reasonCode = ReasonCarrier.DEFAULT_REASON;
		// -1 means no session expiry interval was set. DisconnectPacket.toString leaves the field
		// out in that case.
		this.sessionExpiryInterval = -1L;
		this.userProperties = MqttProperties.EMPTY;
	}

	public DisconnectPacket build() {
		return new DisconnectPacket(this.reasonCode, this.sessionExpiryInterval, this.serverReference, this.reasonString, this.userProperties);
	}

	public DisconnectBuilder reasonCode(ReasonCodeValue reasonCode) {
		// A null reason code is rejected here instead of surfacing later in build.
		this.reasonCode = (ReasonCodeValue)Checks.requireNonNull(reasonCode, "Reason Code");
		return this.self();
	}

	public DisconnectBuilder reasonString(String reasonString) {
		this.reasonString = MqttStrings.encode(reasonString);
		return this.self();
	}

	public DisconnectBuilder sessionExpiryInterval(long sessionExpiryInterval) {
		// Negative values are rejected, so -1 can only come from the default or from a copied
		// packet.
		this.sessionExpiryInterval = Checks.checkNonNegative(sessionExpiryInterval, "Session expiry interval");
		return this.self();
	}

	abstract DisconnectBuilder self();

	/**
	 * Copies every field, including server reference and user properties, which have no setters
	 * here and so keep the copied values.
	 */
	DisconnectBuilder(DisconnectPacket pkt) {
		this.reasonCode = (ReasonCodeValue)pkt.getReasonCode();
		this.sessionExpiryInterval = pkt.getSessionExpiryInterval();
		this.serverReference = pkt.getServerReference();
		this.reasonString = pkt.getReasonString();
		this.userProperties = pkt.getUserProperties();
	}

	public static class ConcreteBuilder extends DisconnectBuilder {
		public ConcreteBuilder() {
		}

		@Override
		ConcreteBuilder self() {
			return this;
		}

		ConcreteBuilder(DisconnectPacket pkt) {
			super(pkt);
		}
	}
}
