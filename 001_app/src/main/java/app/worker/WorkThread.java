/*
 * A worker thread named "workThread" that owns a task queue and its looper. postTask enqueues
 * first and then notifies under the looper's monitor; run stays inside looper.resume.
 */
package app.worker;

public class WorkThread extends Thread {
    private TaskQueue taskQueue;
    private TaskLooper looper;

    public WorkThread() {
        taskQueue = new TaskQueue();
        looper = new TaskLooper(taskQueue);
        this.setName("workThread");
    }

    public void postTask(WorkTask task) {
        if (task != null) {
            taskQueue.addTask(task);
            synchronized(looper) {
                looper.notify();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        looper.resume();
    }
}
