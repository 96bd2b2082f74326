package app.task;

/** Arguments of a method that takes none. */
public final class EmptyEventArgs extends EventArgs {
    static final EmptyEventArgs INSTANCE = new EmptyEventArgs();

    private EmptyEventArgs() {
    }

    @Override
    public String toString() {
        return "()";
    }
}
