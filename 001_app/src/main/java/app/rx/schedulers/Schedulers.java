/*
 * Creates RxJava schedulers once, at class initialization, and hands them out through
 * RxJavaPlugins so that installed hooks can replace them. Each default scheduler lives in its own
 * holder class that is reached only through a Callable. Its instance is therefore created when
 * RxJavaPlugins runs that Callable, not when the holder is merely referenced. The io, computation,
 * new-thread and single schedulers go through the plugin init hooks, while the trampoline
 * scheduler is taken directly as its shared instance.
 */
package app.rx.schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

public abstract class Schedulers {

    static final Scheduler ioScheduler;
    static final Scheduler computationScheduler;
    static final Scheduler newThreadScheduler;
    static final Scheduler trampolineScheduler;
    static final Scheduler singleScheduler;

    static {
        // Each init call runs its Callable unless an init handler is installed; in that case the
        // handler receives the Callable and decides what to return.
        ioScheduler = RxJavaPlugins.initIoScheduler(new IoCallable());
        computationScheduler = RxJavaPlugins.initComputationScheduler(new ComputationCallable());
        newThreadScheduler = RxJavaPlugins.initNewThreadScheduler(new NewThreadCallable());
        trampolineScheduler = TrampolineScheduler.instance();
        singleScheduler = RxJavaPlugins.initSingleScheduler(new SingleCallable());
    }

    /**
     * Returns what RxJavaPlugins yields for the stored scheduler, not the field itself.
     */
    public static Scheduler computation() {
        return RxJavaPlugins.onComputationScheduler(computationScheduler);
    }

    public static Scheduler executorScheduler(Executor executor) {
        // A new scheduler is made on every call, and false asks for workers that are not
        // interruptible.
        return new ExecutorScheduler(executor, false);
    }

    public static Scheduler io() {
        // Any io hook set in RxJavaPlugins is applied on every call, so it can change without the
        // stored field changing.
        return RxJavaPlugins.onIoScheduler(ioScheduler);
    }

    static final class ComputationCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return ComputationHolder.scheduler;
        }
    }

    static final class IoCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return IoHolder.scheduler;
        }
    }

    static final class SingleCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return SingleHolder.scheduler;
        }
    }

    static final class NewThreadCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return NewThreadHolder.scheduler;
        }
    }

    abstract static class ComputationHolder {
        static final Scheduler scheduler = new ComputationScheduler();
    }

    abstract static class IoHolder {
        static final Scheduler scheduler = new IoScheduler();
    }

    abstract static class NewThreadHolder {
        static final Scheduler scheduler = new NewThreadScheduler();
    }

    abstract static class SingleHolder {
        static final Scheduler scheduler = new SingleScheduler();
    }
}
