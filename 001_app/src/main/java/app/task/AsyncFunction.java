package app.task;

/** A method key for a function of one argument (DataEventArgs) whose value is used. */
public class AsyncFunction<T, A extends EventArgs> extends EventUtils<T, A> {
    public AsyncFunction(Class<?> owner, String name) {
        super(owner, name, 1);
    }
}
