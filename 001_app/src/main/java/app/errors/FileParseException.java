/*
 * Signals a file parsing failure, passing its message to BaseException.
 */
package app.errors;

import app.exceptions.BaseException;

public class FileParseException extends BaseException{
    public FileParseException(String message) {
        super(message);
    }
}
