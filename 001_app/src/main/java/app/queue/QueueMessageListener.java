package app.queue;

/**
 * Receives the queue report body that QueueManager fetched after a signal.
 */
public interface QueueMessageListener {
    void onMessage(String message);
}
