/*
 * Combines child triggers with logical OR: it takes over each child's listener and passes any
 * child notification up, leaving the parent to call isMatched, which is true when at least one
 * child matches.
 */
package trigger;

import java.util.Arrays;

public class OrTrigger extends Trigger {
    private final Trigger[] triggers;

    public OrTrigger(Trigger... triggers) {
        this.triggers = triggers;

        for (Trigger trigger : this.triggers) {
            trigger.setListener(childListener);
        }
    }

    private Listener childListener = new Listener() {

        @Override
        public void onTriggered(Trigger trigger) {
            if (listener != null) {
                // Unlike AndTrigger, nothing is checked here, so a child that notifies without
                // matching still reaches the parent.
                listener.onTriggered(OrTrigger.this);
            }
        }
    };

    @Override
    public boolean isMatched() {
        for (Trigger trigger : triggers) {
            if (trigger.isMatched()) {
                return true;
            }
        }

        // An empty child list never matches.
        return false;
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
        return "OrTrigger{" +
                "mTriggers=" + Arrays.toString(triggers) +
                '}';
    }
}
