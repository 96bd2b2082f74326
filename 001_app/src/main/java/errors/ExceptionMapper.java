/*
 * Turns internal message exceptions into the client-facing exception that matches the MQTT packet
 * they carry, and keeps their message and cause. mapThrowable is the entry point for both function
 * constants. It passes through anything that is not a RuntimeException and hands runtime
 * exceptions to unwrapException. unwrapException converts a bare MessageException, or one wrapped
 * directly inside a WrappedClientException. toClientException picks the concrete exception from
 * the packet type.
 */
package errors;

import app.flow.FlowFunction;

import app.mqtt.client.WrappedClientException;

import app.mqtt.connack.MqttConnAck;

import app.mqtt.connackview.ConnAckViews;

import app.mqtt.internal.MessageException;

import app.mqtt.message.MqttMessage;

import app.mqtt.messageerrors.ClientMessageException;
import app.mqtt.messageerrors.ConnAckException;
import app.mqtt.messageerrors.DisconnectException;
import app.mqtt.messageerrors.PubAckException;
import app.mqtt.messageerrors.PubRecException;
import app.mqtt.messageerrors.SubAckException;
import app.mqtt.messageerrors.UnsubAckException;

import app.mqtt.sub.MqttSubAck;

import app.mqtt.subackview.SubAckViews;

import app.reactive.ReactiveFunction;

public abstract class ExceptionMapper {

    /**
     * Both constants cast their argument to Throwable, so an argument of any other type fails with
     * ClassCastException before any mapping takes place.
     */
    public static final FlowFunction FLOW_MAPPER = throwable -> mapThrowable((Throwable) throwable);

    public static final ReactiveFunction REACTIVE_MAPPER = throwable -> mapThrowable((Throwable) throwable);

    public static Throwable mapThrowable(Throwable throwable) {
        return throwable instanceof RuntimeException ? unwrapException((RuntimeException) throwable) : throwable;
    }

    public static RuntimeException unwrapException(RuntimeException exception) {
        if (exception instanceof MessageException) {
            return toClientException((MessageException) exception);
        }
        // Only one level of wrapping is examined. A WrappedClientException whose direct cause is
        // not a MessageException, or any other runtime exception, is returned unchanged.
        if (!(exception instanceof WrappedClientException) || !(exception.getCause() instanceof MessageException)) {
            return exception;
        }
        String message = exception.getMessage();
        MessageException cause = (MessageException) exception.getCause();
        // A new wrapper is built rather than the old one being changed. The outer message is kept,
        // and the cause becomes the converted exception.
        return new WrappedClientException(message, toClientException(cause));
    }

    public static ClientMessageException toClientException(MessageException exception) {
        MqttMessage mqttMessage = exception.getMqttMessage();
        String message = exception.getMessage();
        Throwable cause = exception.getCause();
        switch (mqttMessage.getType()) {
            case CONNACK:
                // The CONNACK and SUBACK cases also attach a view built from the packet, so each
                // cast depends on the type reported by the switch.
                return new ConnAckException(ConnAckViews.of((MqttConnAck) mqttMessage), message, cause);
            case DISCONNECT:
                return new DisconnectException(message, cause);
            case PUBACK:
                return new PubAckException(message, cause);
            case PUBREC:
                return new PubRecException(message, cause);
            case SUBACK:
                return new SubAckException(SubAckViews.of((MqttSubAck) mqttMessage), message, cause);
            case UNSUBACK:
                return new UnsubAckException(message, cause);
            default:
                // A packet type without a case here, such as PUBLISH, ends in
                // IllegalStateException instead of a mapped exception.
                throw new IllegalStateException();
        }
    }
}
