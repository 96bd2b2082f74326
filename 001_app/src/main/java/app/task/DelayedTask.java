package app.task;

/** A bound task held to be posted after a delay; the same bound task as ScheduledTask. */
public class DelayedTask extends ScheduledTask {
    protected DelayedTask(EventUtils key, Object target, Object... bound) {
        super(key, target, bound);
    }
}
