/*
 * A lazily created singleton that owns the current WorkThread and starts one on construction.
 * restartThread swaps in a new thread under the lock that getWorkThread also uses.
 */
package app.worker;

public class WorkThreadHolder {
    private WorkThread workThread;
    private byte[] lock = new byte[0];
    private static volatile WorkThreadHolder instance;

    private WorkThreadHolder() {
        restartThread();
    }

    public static WorkThreadHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (WorkThreadHolder.class) {
            if (instance == null) {
                instance = new WorkThreadHolder();
            }
        }
        return instance;
    }

    public WorkThread getWorkThread() {
        synchronized(lock) {
            return workThread;
        }
    }

    public void restartThread() {
        WorkThread thread;
        synchronized(lock) {
            thread = workThread = new WorkThread();
        }
        // The thread is started after the lock is released, so getWorkThread never waits on thread
        // startup.
        thread.start();
    }
}
