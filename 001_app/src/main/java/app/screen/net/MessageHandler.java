package app.screen.net;

/**
 * Codec of one channel message type: the body bytes of a wire.Packets message packet each way.
 */
public interface MessageHandler<T> {
    byte[] encode(T msg);

    /** Null when the body does not hold a message of this type. */
    T decode(byte[] bytes, int offset, int size);
}
