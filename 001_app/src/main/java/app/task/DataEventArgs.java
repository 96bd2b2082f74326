package app.task;

/** One argument. The callers read it under several names; all hold the same value. */
public class DataEventArgs<T> extends EventArgs {
    public final T first;
    public final T data;
    public final T value;
    public final T arg1;
    public final T param1;

    public DataEventArgs(T first) {
        this.first = first;
        this.data = first;
        this.value = first;
        this.arg1 = first;
        this.param1 = first;
    }

    @Override
    public String toString() {
        return "(" + first + ")";
    }
}
