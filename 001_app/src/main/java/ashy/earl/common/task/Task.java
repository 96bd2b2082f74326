package ashy.earl.common.task;

/**
 * A unit of work posted to a {@link TaskExecutor}. A cancelled task does not run.
 */
public abstract class Task implements Runnable {
    private volatile boolean canceled;

    public abstract void run();

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Runs the task unless it was cancelled. */
    final void exec() {
        if (!canceled) run();
    }
}
