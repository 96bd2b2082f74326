package app.im;

/**
 * Receives the IM messages of this screen and the state of the IM link (ImClient.stateName).
 */
public interface MessageListener {
    void onNewMsg(String from, String msg);

    void onStateChanged(int state);
}
