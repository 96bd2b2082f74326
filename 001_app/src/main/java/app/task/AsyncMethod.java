package app.task;

/** A method key for a method of one argument (DataEventArgs). */
public class AsyncMethod<T, A extends EventArgs> extends EventUtils<T, A> {
    public AsyncMethod(Class<?> owner, String name) {
        super(owner, name, 1);
    }
}
