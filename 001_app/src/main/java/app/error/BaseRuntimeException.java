/*
 * Abstract unchecked exception base that forwards a message or cause to RuntimeException.
 */
package app.error;

public abstract class BaseRuntimeException extends RuntimeException {
	public BaseRuntimeException(String message) {
		super(message);
	}

	public BaseRuntimeException(Throwable cause) {
		super(cause);
	}
	
}
