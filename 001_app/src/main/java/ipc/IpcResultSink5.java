package ipc;

/** A task computing its value from 5 arguments. */
public abstract class IpcResultSink5<P1, P2, P3, P4, P5, R> extends IpcCallTask<R> {
}
