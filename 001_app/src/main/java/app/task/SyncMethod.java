package app.task;

/** A method key for a method of five arguments (QueryArgs). */
public class SyncMethod<T, A extends EventArgs> extends EventUtils<T, A> {
    public SyncMethod(Class<?> owner, String name) {
        super(owner, name, 5);
    }
}
