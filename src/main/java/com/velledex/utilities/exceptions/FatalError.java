package com.velledex.utilities.exceptions;

/**
 * Thrown when processing cannot go on, such as scheduling after a task failed in DEBUG mode.
 */
public class FatalError extends Error {

    private static final long serialVersionUID = 4398623515733465702L;

    public FatalError(Throwable cause) {
        super(cause);
    }
}
