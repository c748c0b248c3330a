/*
 * Callback with one method for a result and one for a failure.
 */
package com.velledex.utilities;

public interface SimpleErrorCallbackAPI<T> {
    void onResult(T result);
    void onFail(Exception e);
}
