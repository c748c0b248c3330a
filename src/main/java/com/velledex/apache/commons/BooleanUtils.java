/*
 * Boolean helpers: null counts as not true, and compare orders false before true.
 */
package com.velledex.apache.commons;

public class BooleanUtils {

    public static boolean isTrue(final Boolean bool) {
        return Boolean.TRUE.equals(bool);
    }

    public static int compare(boolean x, boolean y) {
        return (x == y) ? 0 : (x ? 1 : -1);
    }
}
