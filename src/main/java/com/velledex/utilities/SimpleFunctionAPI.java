/*
 * Single-method function that maps a T to an E.
 */
package com.velledex.utilities;

public interface SimpleFunctionAPI<T, E> {
    E func(T param);
}
