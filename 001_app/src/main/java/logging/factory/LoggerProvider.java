/*
 * Hands out an SLF4J-backed Log when org.slf4j.Logger is present, otherwise one shared no-op Log;
 * the presence check runs once.
 */
package logging.factory;

import app.util.ClassPresence;

public abstract class LoggerProvider {

    private static final boolean slf4jAvailable = ClassPresence.isClassPresent("org.slf4j.Logger");

    public static Log getLogger(Class clazz) {
        if (slf4jAvailable) {
            return new Slf4jLogger(clazz);
        } else {
            return NoOpLogger.INSTANCE;
        }
    }

}
