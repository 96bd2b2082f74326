/*
 * Log implementation that drops every message and exception; one shared instance is used, since
 * the private constructor blocks creating others.
 */
package logging.factory;

class NoOpLogger implements Log {

    static final Log INSTANCE = new NoOpLogger();

    private NoOpLogger() {}

    @Override
    public void error(String message) {}

    @Override
    public void warn(String message) {}

    @Override
    public void error(String message, Throwable e) {}

    @Override
    public void warn(String format, Object arg) {}

    @Override
    public void error(String format, Object arg) {}

    @Override
    public void warn(String format, Object arg1, Object arg2) {}

    @Override
    public void error(String format, Object arg1, Object arg2) {}

}
