/*
 * Wraps Runnables, Executors and ThreadFactories so that a chosen EventExecutor is installed in a
 * shared ContextHolder while the wrapped work runs, and the previous value is put back afterwards.
 * The Executor and ThreadFactory wrappers both delegate to the Runnable wrapper, once per
 * submitted command or once for each new thread's body. currentExecutor reads the same holder that
 * the wrappers set.
 */
package app.util4;

import app.concurrent.ContextHolder;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.internal.ObjectUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;

/**
 * Utilities for wrapping {@link Runnable}, {@link Executor} and {@link ThreadFactory} so that the given
 * {@link EventExecutor} is the current one while the wrapped work runs.
 */
public abstract class ContextWrappers {

    /**
     * 对 EventExecutor 进行中转包装
     */
    public static Executor apply(final Executor executor, final EventExecutor eventExecutor) {
        // Netty's checkNotNull throws NullPointerException here, so a null argument fails at
        // wrapping time rather than later at execute time.
        ObjectUtil.checkNotNull(executor, "executor");
        ObjectUtil.checkNotNull(eventExecutor, "eventExecutor");

        return new Executor() {
            @Override
            public void execute(Runnable command) {
                // Wraps each command when it is submitted, so the delegate executor never sees an
                // unwrapped Runnable.
                executor.execute(apply(command, eventExecutor));
            }
        };
    }

    /**
     * 当前线程关联的 EventExecutor
     */
    public static EventExecutor currentExecutor() {
        return mappings.get();
    }

    /**
     * 保存上下文
     */
    public static EventExecutor setCurrentExecutor(EventExecutor eventExecutor) {
        return mappings.getAndSet(eventExecutor);
    }

    // 上下文容器
    private static final ContextHolder mappings = new ContextHolder();

    /**
     * 对command 和 eventExecutor 进行上下文包装
     */
    public static Runnable apply(final Runnable command, final EventExecutor eventExecutor) {
        ObjectUtil.checkNotNull(command, "command");
        ObjectUtil.checkNotNull(eventExecutor, "eventExecutor");

        return new Runnable() {
            @Override
            public void run() {
                EventExecutor origEventExecutor = setCurrentExecutor(eventExecutor);
                try {
                    command.run();
                } finally {
                    // The finally block restores whatever setCurrentExecutor returned even if
                    // command throws, so nested wrappers unwind in order: after inner B finishes,
                    // outer A is current again.
                    setCurrentExecutor(origEventExecutor);
                }
            }
        };
    }

    public static ThreadFactory apply(final ThreadFactory threadFactory, final EventExecutor eventExecutor) {
        ObjectUtil.checkNotNull(threadFactory, "threadFactory");
        ObjectUtil.checkNotNull(eventExecutor, "eventExecutor");

        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The new thread's entire body runs with eventExecutor installed.
                return threadFactory.newThread(apply(r, eventExecutor));
            }
        };
    }
}
