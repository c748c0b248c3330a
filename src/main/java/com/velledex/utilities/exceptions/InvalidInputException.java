package com.velledex.utilities.exceptions;

/**
 * Thrown when input is invalid
 *
 */
public class InvalidInputException extends Exception {

    /**
     * Create InvalidInputException
     */
    public InvalidInputException() {
        super();
    }

    /**
     * Create InvalidInputException with a detail message
     *
     * @param message
     */
    public InvalidInputException(String message) {
        super(message);
    }

    /**
     * Create InvalidInputException with cause
     *
     * @param cause
     */
    public InvalidInputException(Throwable cause) {
        super(cause);
    }

    /**
     * Create InvalidInputException with detail message and cause
     *
     * @param message
     * @param cause
     */
    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Skips stack capture, so logs show only the message and cause, not where this was thrown.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

}
