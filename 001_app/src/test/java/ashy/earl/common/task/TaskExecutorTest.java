package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskExecutorTest {
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private Task record(final String name) {
        return new Task() {
            @Override
            public void run() {
                log.add(name);
            }
        };
    }

    private static void runMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runsInOrder_delayedAfterDelay_cancelledNever() {
        TaskExecutor main = TaskExecutor.main();
        main.postDelayed(record("late"), 1000);
        main.post(record("a"));
        main.postTask(record("b"));
        main.post(record("cancelled")).cancel();
        main.submit(record("c"));
        main.schedule(record("cancelled-late"), 500).cancel();

        runMain();
        assertEquals(Arrays.asList("a", "b", "c"), log);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(Arrays.asList("a", "b", "c"), log);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("a", "b", "c", "late"), log);
    }

    @Test
    public void valueComputedOnWorker_comesBackToCaller_errorToo() {
        TaskExecutor main = TaskExecutor.main();
        TaskExecutor worker = TaskExecutor.create("worker");
        Object[] got = new Object[4];

        worker.postTask(new SupplierTask<>(() -> TaskExecutor.current()).then((value, error) -> {
            got[0] = value;
            got[1] = TaskExecutor.current();
            return Unit.INSTANCE;
        }));
        worker.postTask(new SupplierTask<Object>(() -> {
            throw new IllegalStateException("broken");
        }).then((value, error) -> {
            got[2] = value;
            got[3] = error;
            return Unit.INSTANCE;
        }));
        shadowOf(worker.getLooper()).idle();
        assertNull(got[1]);
        runMain();

        assertSame(worker, got[0]);
        assertSame(main, got[1]);
        assertNull(got[2]);
        assertEquals("broken", ((IllegalStateException) got[3]).getMessage());
        worker.quit();
    }

    @Test
    public void methodTask_deliversToCallback_orGivesValueBackWhenCancelled() {
        TaskExecutor worker = TaskExecutor.create("worker");
        BinaryTask<Object, Object, Unit> callback = new BinaryTask<>((result, error) -> {
            log.add("callback " + result + " " + error);
            return Unit.INSTANCE;
        }, null, null);
        worker.post(new MethodTask(new SupplierTask<>(() -> "res-1"), callback));
        shadowOf(worker.getLooper()).idle();
        runMain();
        assertEquals(Arrays.asList("callback res-1 null"), log);

        log.clear();
        BinaryTask<Object, Object, Unit> giveBack = new BinaryTask<>((result, error) -> {
            log.add("give back " + result + " on " + Thread.currentThread().getName());
            return Unit.INSTANCE;
        }, null, null);
        MethodTask task = worker.post(new MethodTask(new SupplierTask<>(() -> "res-2"), callback, giveBack));
        shadowOf(worker.getLooper()).idle();
        task.cancel();
        runMain();
        shadowOf(worker.getLooper()).idle();
        assertEquals(Arrays.asList("give back res-2 on worker"), log);
        worker.quit();
    }

    /** A job waiting on one delayed sub-task in slot 1, ended by the test. */
    static class Job extends StatefulTask {
        final Task step;

        Job(Task step) {
            super("job");
            this.step = step;
        }

        @Override
        protected void execute() {
            startTask(1, TaskExecutor.main().postDelayed(step, 100));
        }

        void ok() {
            logInfo("ok", "job~ ");
        }

        void error() {
            logError("error", "job~ ");
        }
    }

    @Test
    public void job_startsOnce_endCancelsItsSubTasks_firstEndCounts() {
        Job job = new Job(record("step"));
        TaskExecutor.main().post(job);
        runMain();
        job.start();
        assertFalse(job.isFinished());

        job.ok();
        job.error();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(job.isFinished());
        assertEquals(3, job.getState());
        assertTrue(log.isEmpty());

        Job cancelled = new Job(record("never"));
        TaskExecutor.main().post(cancelled);
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(5, cancelled.getState());
        assertTrue(log.isEmpty());
    }
}
