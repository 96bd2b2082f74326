package ipc;

/**
 * A task computing its value from two arguments, which can be set or given anew. As the
 * receiver of a result it takes (result, error) as its two arguments, set by setResult.
 */
public abstract class IpcResultSink<P1, P2, R> extends IpcCallTask<R> {
    /** Calls with the given values; the stored ones are left as they are. */
    public abstract R invokeWith(P1 value1, P2 value2);

    /** Sets both arguments later runs use. */
    public abstract void setArgs(P1 arg1, P2 arg2);

    /** Sets (result, error) as the two arguments, for the run that delivers them. */
    public void setResult(P1 result, P2 error) {
        setArgs(result, error);
    }
}
