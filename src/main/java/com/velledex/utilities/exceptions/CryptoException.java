/*
 * Checked exception with the usual message and cause constructors; it records no stack frames
 * because it never captures a stack.
 */
package com.velledex.utilities.exceptions;

public class CryptoException extends Exception {

    public CryptoException() {
        super();
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returning this without calling super skips stack capture.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
