/*
 * Forwards each Log call unchanged to an SLF4J logger named after the given class, so format
 * strings use SLF4J's {} placeholders. LoggerProvider creates it only after finding SLF4J, because
 * this class refers to SLF4J types directly.
 */
package logging.factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Slf4jLogger implements Log {

    private final Logger logger;

    Slf4jLogger(Class clazz) {
        logger = LoggerFactory.getLogger(clazz);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    @Override
    public void warn(String format, Object arg) {
        logger.warn(format, arg);
    }

    @Override
    public void error(String format, Object arg) {
        logger.error(format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        logger.warn(format, arg1, arg2);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        logger.error(format, arg1, arg2);
    }

}
