package com.velledex.web.http;

/**
 * Interface for asynchronous requests. {@link #onResponse(HttpResponse)} is
 * called when there is a response from server. If there is any error during
 * the HTTP process, {@link #onFailure(Exception)} is called.
 */
public interface HttpCallback {
    /**
     * Callback method called when there is HTTP response, also for
     * non-200 status codes.
     * @param response is the response from the server.
     */
    public void onResponse(HttpResponse response);

    /**
     * Callback method to handle requests with exceptions. 
     * @param e is the {@link Exception} during request.
     */
    public void onFailure(Exception e);
}
