package app.im;

/**
 * A MessageListener for listeners that only want the messages; the link state is ignored.
 */
public abstract class MessageListenerAdapter implements MessageListener {
    @Override
    public void onNewMsg(String from, String msg) {
    }

    @Override
    public void onStateChanged(int state) {
    }
}
