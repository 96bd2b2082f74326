package app.task;

/** A bound task; public constructor for callers that bind a key themselves (e.g. the IPC invoker). */
public class CacheTask extends DelayedTask {
    public CacheTask(EventUtils key, Object target, Object... bound) {
        super(key, target, bound);
    }
}
