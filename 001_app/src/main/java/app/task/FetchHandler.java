package app.task;

/** A method key for a method that takes no arguments and fetches a value. */
public class FetchHandler<T, A extends EventArgs> extends EventUtils<T, A> {
    public FetchHandler(Class<?> owner, String name) {
        super(owner, name, 0);
    }
}
