package app.concurrent;

import io.netty.util.concurrent.EventExecutor;

/**
 * The event executor current on each thread.
 */
public final class ContextHolder extends ThreadLocal<EventExecutor> {
    /**
     * Makes executor current on this thread and returns the one it replaces.
     */
    public EventExecutor getAndSet(EventExecutor executor) {
        EventExecutor previous = get();
        set(executor);
        return previous;
    }
}
