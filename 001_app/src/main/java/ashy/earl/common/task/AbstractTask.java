package ashy.earl.common.task;

import android.util.Log;
import android.util.SparseArray;

/**
 * A named job that runs once, waits on sub-tasks and ends once, as succeeded, failed or
 * cancelled.
 * <p>
 * It starts by start() (also schedule, runTask, doTask, or by being run by an executor), which
 * calls the subclass's step: onStart, onRun, execute or doWork, whichever it overrides. The
 * sub-tasks it waits on are kept in numbered slots: setState/addTask/startTask/setStage(id, task)
 * fill a slot, clearState/removeTask/setPhase(id) empty it when the result has come, and
 * cancelTasks (also cancelAllTasks, clearState()) cancels every one still held. Ending cancels
 * the sub-tasks still held, and only the first end counts:
 * succeeded by finishWithSuccess, finishOk, logInfo, complete, finish, setSuccessMessage,
 * markSucceeded; failed by finishWithError, finishError, logError, fail, setError, markFailed,
 * setErrorMessage; cancelled by finishWithCancel, finishCancel, markCanceled, cancel, cancelTask.
 * Its steps are kept in a DebugTracker (tracker, also named track and logger) while tracking is enabled.
 */
public abstract class AbstractTask extends Task {
    private static final int STATE_NEW = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_SUCCEEDED = 3;
    private static final int STATE_FAILED = 4;
    private static final int STATE_CANCELED = 5;

    private final String name;
    private final SparseArray<Task> tasks = new SparseArray<>();
    private volatile int state = STATE_NEW;
    protected final DebugTracker tracker;
    protected final DebugTracker track;
    protected final DebugTracker logger;

    protected AbstractTask(String name) {
        this.name = name;
        this.tracker = new DebugTracker(name);
        this.track = this.logger = tracker;
    }

    /** Starts the job; a job already started or ended does not start again. */
    public void start() {
        if (state != STATE_NEW) return;
        state = STATE_RUNNING;
        log("start");
        onStart();
    }

    @Override
    public void run() {
        start();
    }

    public void schedule() {
        start();
    }

    public void runTask() {
        start();
    }

    public void doTask() {
        start();
    }

    /** The job's first step; by default onRun. */
    protected void onStart() {
        onRun();
    }

    /** By default execute. */
    protected void onRun() {
        execute();
    }

    /** By default doWork. */
    protected void execute() {
        doWork();
    }

    protected void doWork() {
    }

    public int getState() {
        return state;
    }

    public boolean isFinished() {
        return state >= STATE_SUCCEEDED;
    }

    public boolean isDone() {
        return isFinished();
    }

    public DebugTracker getTracker() {
        return tracker;
    }

    // Slots of the sub-tasks waited on.

    protected void setState(int id, Task task) {
        synchronized (tasks) {
            tasks.put(id, task);
        }
    }

    protected void addTask(int id, Task task) {
        setState(id, task);
    }

    protected void startTask(int id, Task task) {
        setState(id, task);
    }

    protected void setStage(int id, Task task) {
        setState(id, task);
    }

    protected void clearState(int id) {
        synchronized (tasks) {
            tasks.remove(id);
        }
    }

    protected void removeTask(int id) {
        clearState(id);
    }

    protected void setPhase(int id) {
        clearState(id);
    }

    protected void cancelTasks() {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                tasks.valueAt(i).cancel();
            }
            tasks.clear();
        }
    }

    protected void cancelAllTasks() {
        cancelTasks();
    }

    protected void clearState() {
        cancelTasks();
    }

    // The end.

    private void end(int endState, String msg, String prefix) {
        synchronized (tasks) {
            if (isFinished()) return;
            state = endState;
        }
        cancelTasks();
        log(msg);
        Log.d(name, prefix + msg);
    }

    protected void finishWithSuccess(String msg, String prefix) {
        end(STATE_SUCCEEDED, msg, prefix);
    }

    protected void finishOk(String msg, String prefix) {
        end(STATE_SUCCEEDED, msg, prefix);
    }

    protected void logInfo(String msg, String prefix) {
        end(STATE_SUCCEEDED, msg, prefix);
    }

    protected void complete(String msg) {
        end(STATE_SUCCEEDED, msg, "");
    }

    protected void finish(String msg) {
        end(STATE_SUCCEEDED, msg, "");
    }

    protected void setSuccessMessage(String msg) {
        end(STATE_SUCCEEDED, msg, "");
    }

    protected void markSucceeded(String msg) {
        end(STATE_SUCCEEDED, msg, "");
    }

    protected void finishWithError(String msg, String prefix) {
        end(STATE_FAILED, msg, prefix);
    }

    protected void finishError(String msg, String prefix) {
        end(STATE_FAILED, msg, prefix);
    }

    protected void logError(String msg, String prefix) {
        end(STATE_FAILED, msg, prefix);
    }

    protected void fail(String msg) {
        end(STATE_FAILED, msg, "");
    }

    protected void setError(String msg) {
        end(STATE_FAILED, msg, "");
    }

    protected void markFailed(String msg) {
        end(STATE_FAILED, msg, "");
    }

    protected void setErrorMessage(String msg) {
        end(STATE_FAILED, msg, "");
    }

    protected void finishWithCancel(String msg, String prefix) {
        end(STATE_CANCELED, msg, prefix);
    }

    protected void finishCancel(String msg, String prefix) {
        end(STATE_CANCELED, msg, prefix);
    }

    protected void markCanceled(String msg) {
        end(STATE_CANCELED, msg, "");
    }

    /** Cancels the job: it does not start, or ends as cancelled with its sub-tasks. */
    @Override
    public void cancel() {
        super.cancel();
        end(STATE_CANCELED, "cancel", "");
    }

    public void cancelTask() {
        cancel();
    }

    // The step log.

    protected void log(String msg) {
        tracker.track(msg);
    }

    /** Logs a failed check; safe from any thread. */
    protected void reportFailure(String msg) {
        log(msg);
    }

    /** Adds a sub-task's step log to this job's. */
    protected void appendTrack(DebugTracker other) {
        tracker.append(other);
    }
}
