package app.task;

/** Three arguments, read as first..third or arg1..arg3. */
public class ReceiveEventArgs extends EventArgs {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public ReceiveEventArgs(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.arg1 = first;
        this.arg2 = second;
        this.arg3 = third;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
