package trigger;

import java.util.Arrays;

/**
 * Runs its children one after another: the next child starts once the current one notifies a
 * match, and this trigger notifies when the last one does. A null or empty set never notifies.
 */
public class ThenTrigger extends Trigger {
    private final Trigger[] triggers;
    private int stage = -1;

    public ThenTrigger(Trigger... triggers) {
        this.triggers = triggers;
        if (triggers != null) {
            for (Trigger trigger : triggers) {
                trigger.setListener(childListener);
            }
        }
    }

    private final Listener childListener = new Listener() {
        @Override
        public void onTriggered(Trigger trigger) {
            if (stage < 0 || trigger != triggers[stage] || !trigger.isMatched()) {
                return;
            }
            if (stage < triggers.length - 1) {
                trigger.stop();
                stage++;
                triggers[stage].start();
                return;
            }
            if (listener != null) {
                listener.onTriggered(ThenTrigger.this);
            }
        }
    };

    @Override
    public boolean isMatched() {
        return triggers != null && triggers.length > 0 && stage == triggers.length - 1
                && triggers[stage].isMatched();
    }

    /** Starts again from the first child. */
    @Override
    public void start() {
        if (triggers == null || triggers.length == 0) {
            return;
        }
        if (stage >= 0) {
            triggers[stage].stop();
        }
        stage = 0;
        triggers[0].start();
    }

    @Override
    public void stop() {
        if (stage >= 0) {
            triggers[stage].stop();
        }
        stage = -1;
    }

    @Override
    public String toString() {
        return "ThenTrigger{" + Arrays.toString(triggers) + '}';
    }
}
