package com.velledex.utilities.exceptions;

/**
 * Thrown when a file, data or other object is not found when expected or when a property or option is not found.
 * 
 */
public class NotFoundException extends Exception {

    private static final long serialVersionUID = -1972257933866698722L;

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * No stack trace is recorded; callers logging this get only its message and cause.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
