/*
 * Checked exception for a failed request. Besides a message and a cause, it carries a display
 * message for the user and three flags: whether to retry, whether the failure is a save conflict,
 * and whether manual resolution is needed.
 */
package com.velledex.utilities.exceptions;

public class RequestFailedException extends Exception {

    private static final long serialVersionUID = 845969371862485768L;
    private boolean           _retryRequest    = false;
    private boolean           _isSaveConflict  = false;
    private boolean           _needsManualResolution  = false;
    private String            _displayMsg;

    public RequestFailedException(String message, String displayMsg, Throwable cause,
            boolean retryRequest, boolean isSaveConflict, boolean needsManualResolution) {
        super(message, cause);
        _retryRequest = retryRequest;
        _displayMsg = displayMsg;
        _isSaveConflict = isSaveConflict;
        _needsManualResolution = needsManualResolution;
    }

    public RequestFailedException(String message) {
        // This goes to the five-argument constructor below, so the display message and cause stay
        // null and all three flags are false.
        this(message, null, false, false, false);
    }

    public RequestFailedException(Exception cause) {
        // The cause's message becomes the detail message, so a null cause throws
        // NullPointerException here.
        this(cause.getMessage(), null, cause, false, false, false);
    }

    public RequestFailedException(String message, Exception cause) {
        this(message, null, cause, false, false, false);
    }

    public RequestFailedException(String message, String displayMsg, boolean retryRequest,
            boolean isSaveConflict, boolean needsManualResolution) {
        this(message, displayMsg, null, retryRequest, isSaveConflict, needsManualResolution);
    }

    public boolean getRetryRequest() {
        return _retryRequest;
    }

    public String getDisplayMessage() {
        return _displayMsg;
    }

    public boolean getIsSaveConflict() {
        return _isSaveConflict;
    }

    public boolean needsManualResolution() {
        return _needsManualResolution;
    }

}
