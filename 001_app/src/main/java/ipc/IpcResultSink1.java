package ipc;

/** A task computing its value from one argument, which can be set or given anew. */
public abstract class IpcResultSink1<P, R> extends IpcCallTask<R> {
    /** Calls with the given value; the stored one is left as it is. */
    public abstract R invokeWith(P value);

    /** Sets the argument later runs use. */
    public abstract void setArgs(P arg);
}
