package app.rx.schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import s8.l_2;
import s8.m_2;

public abstract class Schedulers {

    static final h8.f_2 ioScheduler;
    static final h8.f_2 computationScheduler;
    static final h8.f_2 newThreadScheduler;
    static final h8.f_2 trampolineScheduler;
    static final h8.f_2 singleScheduler;

    static {
        // Each scheduler comes from a Callable. Its holder class, and the scheduler in it,
        // initializes only when call() first reads the field.
        ioScheduler = w8.a_2.g(new IoCallable());
        computationScheduler = w8.a_2.d(new ComputationCallable());
        newThreadScheduler = w8.a_2.e(new NewThreadCallable());
        // Trampoline is taken directly, with no Callable or holder in between.
        trampolineScheduler = m_2.e();
        singleScheduler = w8.a_2.f(new SingleCallable());
    }

    /**
     * Returns what w8.a_2 yields for the stored scheduler, not the field itself.
     */
    public static h8.f_2 computation() {
        return w8.a_2.l(computationScheduler);
    }

    public static h8.f_2 executorScheduler(Executor executor) {
        // Builds a new instance on every call; nothing is cached per executor.
        return new s8.d_2(executor, false);
    }

    public static h8.f_2 io() {
        return w8.a_2.o(ioScheduler);
    }

    static final class ComputationCallable implements Callable<h8.f_2> {
        @Override
        public h8.f_2 call() {
            return ComputationHolder.scheduler;
        }
    }

    static final class IoCallable implements Callable<h8.f_2> {
        @Override
        public h8.f_2 call() {
            return IoHolder.scheduler;
        }
    }

    static final class SingleCallable implements Callable<h8.f_2> {
        @Override
        public h8.f_2 call() {
            return SingleHolder.scheduler;
        }
    }

    static final class NewThreadCallable implements Callable<h8.f_2> {
        @Override
        public h8.f_2 call() {
            return NewThreadHolder.scheduler;
        }
    }

    /**
     * The JVM runs each holder's static initializer once, on first access, and does it
     * thread-safely.
     */
    abstract static class ComputationHolder {
        static final h8.f_2 scheduler = new s8.b_2();
    }

    abstract static class IoHolder {
        static final h8.f_2 scheduler = new l_2();
    }

    abstract static class NewThreadHolder {
        static final h8.f_2 scheduler = new s8.e_2();
    }

    abstract static class SingleHolder {
        static final h8.f_2 scheduler = new s8.f_2();
    }
}
