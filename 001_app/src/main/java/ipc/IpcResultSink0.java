package ipc;

/** A task computing its value from no arguments. */
public abstract class IpcResultSink0<R> extends IpcCallTask<R> {
}
