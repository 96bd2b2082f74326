package logging.factory;

/**
 * A logger as LoggerProvider hands it out: errors and warnings, as a message or as a format with
 * one or two arguments.
 */
public interface Log {
    void error(String message);

    void warn(String message);

    void error(String message, Throwable e);

    void warn(String format, Object arg);

    void error(String format, Object arg);

    void warn(String format, Object arg1, Object arg2);

    void error(String format, Object arg1, Object arg2);
}
