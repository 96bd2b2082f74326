package app.task;

/** Four arguments, read as first..fourth or arg1..arg4. */
public class EventArgs2<A, B, C, D> extends EventArgs {
    public final A first;
    public final B second;
    public final C third;
    public final D fourth;
    public final A arg1;
    public final B arg2;
    public final C arg3;
    public final D arg4;

    public EventArgs2(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.arg1 = first;
        this.arg2 = second;
        this.arg3 = third;
        this.arg4 = fourth;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ", " + fourth + ")";
    }
}
