package app.task;

/** A method key for a method that takes no arguments (EmptyEventArgs). */
public class ActionKey<T, A extends EventArgs> extends EventUtils<T, A> {
    public ActionKey(Class<?> owner, String name) {
        super(owner, name, 0);
    }
}
