/*
 * Lists reason codes, each taking its numeric value from the matching PacketReasonCode constant.
 * fromCode maps a number back to a constant. A static set marks which codes count as valid for
 * DISCONNECT.
 */
package mqtt.reason;

import java.util.EnumSet;

import message.PacketReasonCode;
import types.MqttReasonCodeType;
import types.ReasonCodeUtil;

public enum ReasonCode implements MqttReasonCodeType {
	SUCCESS(PacketReasonCode.SUCCESS),
	NO_MATCHING_SUBSCRIBERS(PacketReasonCode.NO_MATCHING_SUBSCRIBERS),
	UNSPECIFIED_ERROR(PacketReasonCode.UNSPECIFIED_ERROR),
	IMPLEMENTATION_SPECIFIC_ERROR(PacketReasonCode.IMPLEMENTATION_SPECIFIC_ERROR),
	NOT_AUTHORIZED(PacketReasonCode.NOT_AUTHORIZED),
	TOPIC_NAME_INVALID(PacketReasonCode.TOPIC_NAME_INVALID),
	PACKET_IDENTIFIER_IN_USE(PacketReasonCode.PACKET_IDENTIFIER_IN_USE),
	QUOTA_EXCEEDED(PacketReasonCode.QUOTA_EXCEEDED),
	PAYLOAD_FORMAT_INVALID(PacketReasonCode.PAYLOAD_FORMAT_INVALID);

	/**
	 * values() builds a new array on every call, so it is cached once for fromCode.
	 */
	private static final ReasonCode[] VALUES = values();
	private static final EnumSet VALID_DISCONNECT_CODES;
	private final int code;

	ReasonCode(int code) {
		this.code = code;
	}

	public static ReasonCode fromCode(int code) {
		ReasonCode[] all = VALUES;
		int length = all.length;

		// Linear scan; the first constant whose code matches is returned.
		for(int i = 0; i < length; ++i) {
			ReasonCode value = all[i];
			if (value.code == code) {
				return value;
			}
		}

		// Unknown codes give null, so callers must check for it.
		return null;
	}

	@Override
	public int getCode() {
		return this.code;
	}

	@Override
	public boolean isError() {
		return ReasonCodeUtil.isError(this);
	}

	/**
	 * Delegates to the int constructor with the shared code value.
	 */
	ReasonCode(PacketReasonCode reasonCode) {
		this(reasonCode.getCode());
	}

	static {
		// Filled in after all constants exist. NO_MATCHING_SUBSCRIBERS and
		// PACKET_IDENTIFIER_IN_USE are left out.
		VALID_DISCONNECT_CODES = EnumSet.of(SUCCESS, UNSPECIFIED_ERROR, IMPLEMENTATION_SPECIFIC_ERROR, NOT_AUTHORIZED, TOPIC_NAME_INVALID, QUOTA_EXCEEDED, PAYLOAD_FORMAT_INVALID);
	}
}
