package com.velledex.utilities.exceptions;

/**
 * Thrown when a file or other object already exists where a new one is expected.
 */
public class AlreadyExistsException extends Exception {

    private static final long serialVersionUID = -3385224127623441961L;

    public AlreadyExistsException(String message) {
        super(message);
    }
}
