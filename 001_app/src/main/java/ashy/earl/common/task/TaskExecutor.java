package ashy.earl.common.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs tasks in order on one Looper thread; delayed ones after their delay, cancelled ones never.
 */
public class TaskExecutor {
    private static final ThreadLocal<TaskExecutor> CURRENT = new ThreadLocal<>();
    private static TaskExecutor mainExecutor;

    private final Handler handler;
    private final String name;

    private TaskExecutor(Looper looper, String name) {
        this.handler = new Handler(looper);
        this.name = name;
    }

    /** A new executor on a thread of its own. */
    public static TaskExecutor create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return forLooper(thread.getLooper(), name);
    }

    public static TaskExecutor forLooper(Looper looper, String name) {
        TaskExecutor executor = new TaskExecutor(looper, name);
        executor.handler.post(() -> CURRENT.set(executor));
        return executor;
    }

    /** The executor of the main thread. */
    public static synchronized TaskExecutor main() {
        if (mainExecutor == null) mainExecutor = forLooper(Looper.getMainLooper(), "main");
        return mainExecutor;
    }

    /** The executor whose thread calls this, or null off every executor thread. */
    public static TaskExecutor current() {
        TaskExecutor executor = CURRENT.get();
        if (executor == null && Looper.myLooper() == Looper.getMainLooper()) return main();
        return executor;
    }

    public <T extends Task> T post(T task) {
        handler.post(task::exec);
        return task;
    }

    public <T extends Task> T postDelayed(T task, long delayMs) {
        handler.postDelayed(task::exec, delayMs);
        return task;
    }

    public void execute(Runnable runnable) {
        handler.post(runnable);
    }

    public Looper getLooper() {
        return handler.getLooper();
    }

    public boolean isCurrent() {
        return handler.getLooper() == Looper.myLooper();
    }

    public String getName() {
        return name;
    }
}
