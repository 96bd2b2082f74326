/*
 * Concrete unchecked exception that forwards its message or cause unchanged to
 * BaseRuntimeException.
 */
package app.error;

/**
 * 特定的异常
 */
public class SpecificRuntimeException extends BaseRuntimeException {
	public SpecificRuntimeException(String message) {
		super(message);
	}

	public SpecificRuntimeException(Throwable cause) {
		super(cause);
	}
}
