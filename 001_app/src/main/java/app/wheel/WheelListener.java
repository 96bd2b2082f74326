package app.wheel;

/**
 * Told by WheelManager about the wheel device: its channel connecting (which resets any button
 * state, see onReset), registering, and each button event.
 */
public interface WheelListener {

    /** The channel (re)connected; buttons start released again. */
    default void onConnected() {
        onReset();
    }

    default void onRegistered(String ip, int port) {
    }

    void onReset();

    void onButtonEvent(boolean pressed, String action, int seq);

    void onDeviceEvent(String devId, int keycode);
}
