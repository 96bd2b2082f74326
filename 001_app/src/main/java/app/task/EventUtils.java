package app.task;

/**
 * A method key: names one method of an owner class and calls it on a target with its arguments
 * packed as {@link EventArgs}. Keys are static fields whose anonymous subclass overrides one of
 * invoke, call, dispatch, run, handle or fetch: each of these passes on to the next, so whichever
 * one a key overrides is the one that runs. Also holds the unboxing helpers those overrides use.
 *
 * @param <T> the target type
 * @param <A> the arguments type
 */
public abstract class EventUtils<T, A extends EventArgs> {
    public final Class<?> owner;
    public final String name;
    /** How many arguments the method takes; fewer bound values are filled with null. */
    final int arity;

    EventUtils(Class<?> owner, String name, int arity) {
        this.owner = owner;
        this.name = name;
        this.arity = arity;
    }

    public Object invoke(T target, A args) {
        return call(target, args);
    }

    public Object call(T target, A args) {
        return dispatch(target, args);
    }

    public Object dispatch(T target, A args) {
        return run(target, args);
    }

    public Object run(T target, A args) {
        return handle(target, args);
    }

    public Object handle(T target, A args) {
        return fetch(target, args);
    }

    public Object fetch(T target, A args) {
        throw new UnsupportedOperationException(this + " has no body");
    }

    @Override
    public String toString() {
        return owner.getSimpleName() + "." + name;
    }

    // ---- unboxing helpers; a missing (null) value reads as 0 / false ----

    public static int toInt(Integer value) {
        return value == null ? 0 : value;
    }

    public static int asInt(Integer value) {
        return toInt(value);
    }

    public static int intValue(Integer value) {
        return toInt(value);
    }

    public static int unbox(Integer value) {
        return toInt(value);
    }

    public static long unbox(Long value) {
        return value == null ? 0L : value;
    }

    public static long unboxLong(Long value) {
        return unbox(value);
    }

    public static long toLong(Long value) {
        return unbox(value);
    }

    public static boolean toBoolean(Boolean value) {
        return value != null && value;
    }

    public static boolean unboxBoolean(Boolean value) {
        return toBoolean(value);
    }
}
