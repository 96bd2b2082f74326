package app.task;

/** A method key for a method of three arguments (ReceiveEventArgs). */
public class ReceiveEvent<T, A extends EventArgs> extends EventUtils<T, A> {
    public ReceiveEvent(Class<?> owner, String name) {
        super(owner, name, 3);
    }
}
