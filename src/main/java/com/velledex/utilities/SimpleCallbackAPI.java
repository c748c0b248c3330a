package com.velledex.utilities;

/**
 * Single-method callback receiving a T value.
 */
public interface SimpleCallbackAPI<T> {
    void callback(T value);
}
