package app.queue;

/**
 * A first-in first-out queue of objects; poll returns null when it is empty.
 */
public interface ObjectQueue {
    void offer(Object obj);

    Object poll();
}
