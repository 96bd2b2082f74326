package ipc;

import android.os.SystemClock;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import kotlin.jvm.functions.Function2;

/**
 * A task that computes a value: run, it calls {@link #execute()} and hands the value, or the
 * exception it threw, to the callback set by then (also named setCallback, withCallback,
 * setResultCallback, onDone). The callback runs on the executor that was current when it was
 * set, or in place when there was none. With no callback an exception is thrown on.
 * While tracking is enabled each new task records where it came from in {@code trace}.
 */
public abstract class IpcCallTask<R> extends Task {
    public static volatile boolean enabled = true;

    /** Where a task came from: the class of the function it calls, and when it was made. */
    public static class Entry {
        public final Class<?> source;
        public final long timestamp;

        public Entry(Class<?> source, long timestamp) {
            this.source = source;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return source.getName() + "@" + timestamp;
        }
    }

    public static final class Tracker {
        private Tracker() {
        }

        public static Entry track(Object function) {
            return new Entry(function.getClass(), SystemClock.uptimeMillis());
        }
    }

    protected Entry trace;
    private Function2<? super R, ? super Throwable, ?> callback;
    private TaskExecutor callbackExecutor;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /** A readable name for a function a task calls. */
    public static String funcToString(Object function) {
        return String.valueOf(function);
    }

    /** Computes the task's value. */
    public abstract R execute();

    @Override
    public void run() {
        R result = null;
        Throwable error = null;
        try {
            result = execute();
        } catch (Exception e) {
            if (callback == null) throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            error = e;
        }
        if (callback != null) deliver(result, error);
    }

    private void deliver(R result, Throwable error) {
        final Function2<? super R, ? super Throwable, ?> cb = callback;
        if (callbackExecutor == null || callbackExecutor.isCurrent()) {
            cb.invoke(result, error);
            return;
        }
        final IpcCallTask<R> owner = this;
        callbackExecutor.post(new Task() {
            @Override
            public void run() {
                if (!owner.isCanceled()) cb.invoke(result, error);
            }
        });
    }

    public IpcCallTask<R> then(Function2<? super R, ? super Throwable, ?> callback) {
        this.callback = callback;
        this.callbackExecutor = TaskExecutor.current();
        return this;
    }

    public IpcCallTask<R> setCallback(Function2<? super R, ? super Throwable, ?> callback) {
        return then(callback);
    }

    public IpcCallTask<R> withCallback(Function2<? super R, ? super Throwable, ?> callback) {
        return then(callback);
    }

    public IpcCallTask<R> setResultCallback(Function2<? super R, ? super Throwable, ?> callback) {
        return then(callback);
    }

    public IpcCallTask<R> onDone(Function2<? super R, ? super Throwable, ?> callback) {
        return then(callback);
    }
}
