package app.task;

import java.util.Arrays;

/**
 * The arguments a bound task hands to its method key. The type follows the key's arity: none
 * EmptyEventArgs, one DataEventArgs, two ErrorArgs, three ReceiveEventArgs, four EventArgs2, five
 * QueryArgs.
 */
public abstract class EventArgs {

    /** The arguments of a method of {@code arity} arguments; values past the end are null. */
    static EventArgs of(int arity, Object[] values) {
        Object[] v = Arrays.copyOf(values, Math.max(arity, values.length));
        switch (arity) {
            case 0:
                return EmptyEventArgs.INSTANCE;
            case 1:
                return new DataEventArgs<Object>(v[0]);
            case 2:
                return new ErrorArgs(v[0], v[1]);
            case 3:
                return new ReceiveEventArgs(v[0], v[1], v[2]);
            case 4:
                return new EventArgs2<Object, Object, Object, Object>(v[0], v[1], v[2], v[3]);
            default:
                return new QueryArgs(v[0], v[1], v[2], v[3], v[4]);
        }
    }
}
