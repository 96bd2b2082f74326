package ipc;

/** A task computing its value from 3 arguments. */
public abstract class IpcResultSink3<P1, P2, P3, R> extends IpcCallTask<R> {
}
