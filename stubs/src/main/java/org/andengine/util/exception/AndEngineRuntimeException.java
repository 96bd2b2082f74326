package org.andengine.util.exception;

/** Stand-in for AndEngine's AndEngineRuntimeException (not served by a registry). */
public class AndEngineRuntimeException extends RuntimeException {
    public AndEngineRuntimeException(String message) {
        super(message);
    }
}
