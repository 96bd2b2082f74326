package app.task;

/**
 * Two arguments; a reply gets (result, error) in them. The callers read them under several names:
 * first = result/value/data/arg1/param1, second = error/arg2/param2.
 */
public class ErrorArgs extends EventArgs {
    public final Object first;
    public final Object second;
    public final Object result;
    public final Object value;
    public final Object data;
    public final Object arg1;
    public final Object param1;
    public final Object error;
    public final Object arg2;
    public final Object param2;

    public ErrorArgs(Object first, Object second) {
        this.first = first;
        this.result = first;
        this.value = first;
        this.data = first;
        this.arg1 = first;
        this.param1 = first;
        this.second = second;
        this.error = second;
        this.arg2 = second;
        this.param2 = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
