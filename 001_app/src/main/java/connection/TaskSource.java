/*
 * Exposes a CompletableFuture so that callers can follow or chain a task.
 */
package connection;

public interface TaskSource {
    java.util.concurrent.CompletableFuture<?> getFuture();
}
