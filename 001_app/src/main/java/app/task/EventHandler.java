package app.task;

/** A method key for a method of four arguments (EventArgs2). */
public class EventHandler<T, A extends EventArgs> extends EventUtils<T, A> {
    public EventHandler(Class<?> owner, String name) {
        super(owner, name, 4);
    }
}
