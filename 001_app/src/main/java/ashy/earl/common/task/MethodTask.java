package ashy.earl.common.task;

import ipc.IpcCallTask;
import ipc.IpcResultSink;

/**
 * A task made of two: run where it is posted, it computes {@code work}'s value, then hands that
 * value and the exception thrown, if any, as (result, error) to {@code callback} on the executor
 * that made this task (in place when there was none). Cancelled, neither runs any more; when it
 * is cancelled after the value was computed, {@code cancelTask}, if given, gets the value in place
 * of the callback, on the executor where the work ran, so what the work took can be given back.
 */
public class MethodTask extends Task {
    private final IpcCallTask<?> work;
    private final IpcResultSink<Object, Object, ?> callback;
    private final IpcResultSink<Object, Object, ?> cancelTask;
    private final TaskExecutor callbackExecutor;

    public MethodTask(IpcCallTask<?> work, IpcResultSink<Object, Object, ?> callback) {
        this(work, callback, null);
    }

    public MethodTask(IpcCallTask<?> work, IpcResultSink<Object, Object, ?> callback,
                      IpcResultSink<Object, Object, ?> cancelTask) {
        this.work = work;
        this.callback = callback;
        this.cancelTask = cancelTask;
        this.callbackExecutor = TaskExecutor.current();
    }

    @Override
    public void run() {
        final TaskExecutor workExecutor = TaskExecutor.current();
        Object value = null;
        Throwable exception = null;
        try {
            value = work.execute();
        } catch (Exception e) {
            exception = e;
        }
        final Object result = value;
        final Throwable error = exception;
        Task deliver = new Task() {
            @Override
            public void run() {
                if (MethodTask.this.isCanceled() || callback.isCanceled()) {
                    giveBack(workExecutor, result, error);
                    return;
                }
                callback.setResult(result, error);
                callback.run();
            }
        };
        if (callbackExecutor == null) {
            deliver.run();
        } else {
            callbackExecutor.post(deliver);
        }
    }

    private void giveBack(TaskExecutor workExecutor, Object result, Throwable error) {
        if (cancelTask == null || error != null) return;
        cancelTask.setResult(result, null);
        if (workExecutor == null) {
            cancelTask.run();
        } else {
            workExecutor.post(cancelTask);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        work.cancel();
    }
}
