package app.wheel;

/**
 * Told by WheelManager about the wheel device: its channel going idle (onConnected, which resets
 * any button state, see onReset), registering, and each button event.
 */
public interface WheelListener {

    /** The channel is idle (closed, or not yet connected); buttons count as released again. */
    default void onConnected() {
        onReset();
    }

    default void onRegistered(String ip, int port) {
    }

    void onReset();

    void onButtonEvent(boolean pressed, String action, int seq);

    void onDeviceEvent(String devId, int keycode);
}
