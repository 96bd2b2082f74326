/*
 * Wraps an ObjectQueue so that each offer and poll holds this wrapper's monitor, letting only one
 * caller through the wrapper at a time.
 */
package app.sync;

import app.queue.ObjectQueue;

public class SynchronizedQueue implements ObjectQueue {
    private final ObjectQueue delegate;

    public SynchronizedQueue(ObjectQueue queue) {
        delegate = queue;
    }

    @Override
    public synchronized void offer(Object obj) {
        delegate.offer(obj);
    }

    @Override
    public synchronized Object poll() {
        return delegate.poll();
    }
}
