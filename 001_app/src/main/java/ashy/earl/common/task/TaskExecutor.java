package ashy.earl.common.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks in order on one Looper thread; delayed ones after their delay, cancelled ones never.
 * An executor made with a thread count spreads its tasks over that many threads, each task to the
 * thread with the fewest tasks not yet finished, so a thread held by a long task is passed over.
 * The post, postTask, submit, enqueue, add and execute forms all post; postDelayed,
 * postTaskDelayed, schedule and executeDelayed all post after a delay.
 */
public class TaskExecutor {
    private static final ThreadLocal<TaskExecutor> CURRENT = new ThreadLocal<>();
    private static TaskExecutor mainExecutor;
    private static int sCount;

    private final Handler[] handlers;
    private final AtomicInteger next = new AtomicInteger();
    private final AtomicInteger[] unfinished;
    private final String name;

    private TaskExecutor(Looper[] loopers, String name) {
        this.handlers = new Handler[loopers.length];
        this.unfinished = new AtomicInteger[loopers.length];
        for (int i = 0; i < loopers.length; i++) {
            handlers[i] = new Handler(loopers[i]);
            unfinished[i] = new AtomicInteger();
            handlers[i].post(() -> CURRENT.set(this));
        }
        this.name = name;
    }

    private TaskExecutor(Looper looper, String name) {
        this(new Looper[]{looper}, name);
    }

    /** A new executor on a thread of its own. */
    public static TaskExecutor create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return forLooper(thread.getLooper(), name);
    }

    /** A new executor on a thread of its own, with a name of its own. */
    public static TaskExecutor create() {
        synchronized (TaskExecutor.class) {
            return create("task-" + (sCount++));
        }
    }

    /** A new executor on {@code threads} threads of its own, which take the tasks in turn. */
    public static TaskExecutor create(String name, int threads) {
        Looper[] loopers = new Looper[threads];
        for (int i = 0; i < threads; i++) {
            HandlerThread thread = new HandlerThread(name + "-" + i);
            thread.start();
            loopers[i] = thread.getLooper();
        }
        return new TaskExecutor(loopers, name);
    }

    /** An executor running on the given looper's thread. */
    public static TaskExecutor create(Looper looper) {
        return forLooper(looper);
    }

    public static TaskExecutor forLooper(Looper looper) {
        return forLooper(looper, looper.getThread().getName());
    }

    public static TaskExecutor forLooper(Looper looper, String name) {
        return new TaskExecutor(looper, name);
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

    public static TaskExecutor getCurrent() {
        return current();
    }

    public static TaskExecutor getInstance() {
        return current();
    }

    public static TaskExecutor getDefault() {
        return current();
    }

    public static TaskExecutor defaultExecutor() {
        return current();
    }

    private void dispatch(Runnable runnable, long delayMs) {
        if (handlers.length == 1) {
            handlers[0].postDelayed(runnable, delayMs);
            return;
        }
        int best = Math.floorMod(next.getAndIncrement(), handlers.length);
        for (int i = 0; i < handlers.length; i++) {
            if (unfinished[i].get() < unfinished[best].get()) best = i;
        }
        final AtomicInteger count = unfinished[best];
        count.incrementAndGet();
        handlers[best].postDelayed(() -> {
            try {
                runnable.run();
            } finally {
                count.decrementAndGet();
            }
        }, delayMs);
    }

    public <T extends Task> T post(T task) {
        dispatch(task::exec, 0);
        return task;
    }

    public <T extends Task> T postDelayed(T task, long delayMs) {
        dispatch(task::exec, delayMs);
        return task;
    }

    public <T extends Task> T postTask(T task) {
        return post(task);
    }

    public <T extends Task> T postTaskDelayed(T task, long delayMs) {
        return postDelayed(task, delayMs);
    }

    public <T extends Task> T submit(T task) {
        return post(task);
    }

    public void submit(Runnable runnable) {
        execute(runnable);
    }

    public <T extends Task> T enqueue(T task) {
        return post(task);
    }

    public <T extends Task> T add(T task) {
        return post(task);
    }

    public <T extends Task> T schedule(T task, long delayMs) {
        return postDelayed(task, delayMs);
    }

    public <T extends Task> T executeDelayed(T task, long delayMs) {
        return postDelayed(task, delayMs);
    }

    /** Posts the runnable; a Task among them keeps its cancel. */
    public void execute(Runnable runnable) {
        if (runnable instanceof Task) {
            post((Task) runnable);
        } else {
            dispatch(runnable, 0);
        }
    }

    /** Ends this executor's threads once the tasks already due have run; later ones are dropped. */
    public void quit() {
        for (Handler h : handlers) {
            h.getLooper().quitSafely();
        }
    }

    public void shutdown() {
        quit();
    }

    public Looper getLooper() {
        return handlers[0].getLooper();
    }

    public boolean isCurrent() {
        for (Handler h : handlers) {
            if (h.getLooper() == Looper.myLooper()) return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }
}
