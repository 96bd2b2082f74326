/*
 * Base for condition triggers: subclasses keep the latest observed state, report it through
 * isMatched, and tell their single listener; start and stop begin and end observation.
 */
package trigger;

public abstract class Trigger {
    public String key;
    public String value;
    public int level;
    public long screenId;

    Trigger.Listener listener;

    protected Trigger() {
    }

    public void setListener(Listener listener) {
        // Replaces any earlier listener; composite triggers use this to take over their children.
        this.listener = listener;
    }

    protected Trigger(String key, String value, int level, long screenId) {
        this.key = key;
        this.value = value;
        this.level = level;
        this.screenId = screenId;
    }

    public abstract boolean isMatched();

    public abstract void start();

    public abstract void stop();

    public interface Listener {

        void onTriggered(Trigger trigger);
    }

}
