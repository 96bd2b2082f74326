package app.reflect;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    /**
     * Created once from values() when the enum class initialises.
     */
    private static final J8.a_2 entries = J8.b_2.a(values());
}
