/*
 * Maps the two PUBCOMP reason codes to the numeric values of the matching ReturnCode entries.
 * fromValue reverses the mapping and returns null for any other number, and isSuccess defers to
 * ReasonCodeHelper.
 */
package app.mqtt.reason;

import codes.ReturnCode;

import message.ReasonCode;

import message.ReasonCodeHelper;

public enum PubCompReasonCode implements ReasonCode {
    SUCCESS(ReturnCode.SUCCESS),
    PACKET_IDENTIFIER_NOT_FOUND(ReturnCode.PACKET_IDENTIFIER_NOT_FOUND);

    private final int value;

    PubCompReasonCode(int value) {
        this.value = value;
    }

    PubCompReasonCode(ReturnCode code) {
        this(code.getValue());
    }

    public static PubCompReasonCode fromValue(int value) {
        if (value == SUCCESS.value) {
            return SUCCESS;
        } else {
            // Any value that matches neither code returns null rather than throwing, so callers
            // see null.
            return value == PACKET_IDENTIFIER_NOT_FOUND.value ? PACKET_IDENTIFIER_NOT_FOUND : null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean isSuccess() {
        return ReasonCodeHelper.isSuccess(this);
    }
}
