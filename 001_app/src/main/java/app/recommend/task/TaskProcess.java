/*
 * Wraps a list of task descriptions into InteractiveTask objects and relays each task event, with
 * this process added, to a TaskProcessListener. start starts every task, and stop stops them only
 * after a start.
 */
package app.recommend.task;

import app.core.Logger2;
import app.core.ObserverList;

import java.util.List;

public class TaskProcess implements InteractiveTask.TaskListener {

    private boolean started;
    private final TaskProcessListener listener;
    /**
     * Iterated while holding both its own lock and this object's lock.
     */
    private final ObserverList tasks;

    public interface TaskProcessListener {
        void onTaskEvent(TaskProcess taskProcess, InteractiveTask task, Object obj);
    }

    @Override
    public void onTaskEvent(InteractiveTask task, Object obj) {
        if (listener != null){
            listener.onTaskEvent(this, task, obj);
        }
    }

    public TaskProcess(List interactiveTask, TaskProcessListener listener) {
        // An empty list throws RuntimeException; a null list fails on size().
        if (interactiveTask.size() > 0) {
            tasks = new ObserverList();
            for (app.interactive.InteractiveTask task : (List<app.interactive.InteractiveTask>) interactiveTask) {
                tasks.add(new InteractiveTask(task, this));
            }
            this.listener = listener;
            return;
        }
        throw new RuntimeException("the data is null");
    }

    public synchronized void start() {
        Logger2.debugFormat("recommend", "%s~ start...", "TaskProcess");
        if (tasks == null || tasks.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("InteractiveTask list is null");
        }
        // The flag is set before the tasks start, so a later stop reaches every task.
        started = true;
        synchronized (tasks) {
            for (InteractiveTask task : (Iterable<InteractiveTask>) tasks) {
                task.start();
            }
        }
    }

    /**
     * Does nothing; tasks keep running.
     */
    public synchronized void pause() {}

    public synchronized void stop() {
        // Without a prior start this is a no-op. Resetting the flag allows start to be called
        // again.
        if (started) {
            synchronized (tasks) {
                for (InteractiveTask task : (Iterable<InteractiveTask>) tasks) {
                    task.stop();
                }
            }
            started = false;
        }
    }
}
