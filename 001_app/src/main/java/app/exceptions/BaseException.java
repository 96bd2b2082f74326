package app.exceptions;

/**
 * Base of this app's unchecked exceptions: a message and an optional cause.
 */
public class BaseException extends RuntimeException {
    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
