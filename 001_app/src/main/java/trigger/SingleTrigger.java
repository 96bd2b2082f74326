/*
 * Wraps one trigger, taking over its listener and passing its notifications up only when it
 * currently matches; the other methods delegate to it.
 */
package trigger;

public class SingleTrigger extends Trigger {
    private final Trigger trigger;

    public SingleTrigger(Trigger trigger) {
        this.trigger = trigger;
        // childListener is a field initializer, so it is set before this line runs even though it
        // is declared below.
        this.trigger.setListener(childListener);
    }

    @Override
    public boolean isMatched() {
        return trigger.isMatched();
    }

    @Override
    public void start() {
        trigger.start();
    }

    @Override
    public void stop() {
        trigger.stop();
    }

    private Listener childListener = new Listener() {
        @Override
        public void onTriggered(Trigger trigger) {
            if (!isMatched()) {
                return;
            }
            if (listener != null) {
                listener.onTriggered(SingleTrigger.this);
            }
        }
    };

    @Override
    public String toString() {
        return "Single{" +
                "mTrigger=" + trigger +
                '}';
    }
}
