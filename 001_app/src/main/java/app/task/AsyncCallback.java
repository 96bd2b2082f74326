package app.task;

/** A method key for a method of two arguments (ErrorArgs), such as a reply taking (result, error). */
public class AsyncCallback<T, A extends EventArgs> extends EventUtils<T, A> {
    public AsyncCallback(Class<?> owner, String name) {
        super(owner, name, 2);
    }
}
