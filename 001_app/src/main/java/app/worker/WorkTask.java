package app.worker;

/**
 * A job for a WorkThread: its looper runs execute() on the thread, one job after another.
 */
public interface WorkTask {
    void execute();
}
