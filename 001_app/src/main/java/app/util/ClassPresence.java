package app.util;

/**
 * Whether an optional library is on the class path.
 */
public abstract class ClassPresence {
    public static boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, ClassPresence.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
