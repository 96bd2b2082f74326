package connection;

/**
 * ExtendedSession implements this, so extended sessions expose this future.
 */
public interface TaskSource {
    java9.util.concurrent.b_2 getFuture();
}
