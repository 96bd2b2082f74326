package trigger;

import java.util.Arrays;

/**
 * Combines child triggers with logical AND: each child's listener is replaced by childListener,
 * and any child notification re-checks all children and passes this trigger up only when every one
 * matches. start and stop fan out to all children.
 */
public class AndTrigger extends Trigger {
    private final Trigger[] triggers;

    public AndTrigger(Trigger... triggers) {
        this.triggers = triggers;

        for (Trigger trigger : this.triggers) {
            // childListener is a field initializer, so it is already set when this constructor
            // body runs.
            trigger.setListener(childListener);
        }
    }

    private Listener childListener = new Listener() {

        @Override
        public void onTriggered(Trigger trigger) {
            notifyIfMatched();
        }
    };

    private void notifyIfMatched() {
        if (!isMatched()) {
            return;
        }

        if (listener != null) {
            listener.onTriggered(AndTrigger.this);
        }
    }

    @Override
    public boolean isMatched() {
        for (Trigger trigger : triggers) {
            if (!trigger.isMatched()) {
                return false;
            }
        }

        // An empty child list matches.
        return true;
    }

    @Override
    public void start() {
        for (Trigger trigger : triggers) {
            trigger.start();
        }
    }

    @Override
    public void stop() {
        for (Trigger trigger : triggers) {
            trigger.stop();
        }
    }

    @Override
    public String toString() {
        return "AndTrigger{" +
                "mTriggers=" + Arrays.toString(triggers) +
                '}';
    }
}
