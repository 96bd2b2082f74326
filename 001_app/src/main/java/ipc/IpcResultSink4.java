package ipc;

/** A task computing its value from 4 arguments. */
public abstract class IpcResultSink4<P1, P2, P3, P4, R> extends IpcCallTask<R> {
}
