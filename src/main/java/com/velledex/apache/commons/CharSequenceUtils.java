/*
 * String-free versions of String search and comparison for any CharSequence, taking String's own
 * methods directly when the inputs are Strings. The generic paths walk characters one by one and
 * return the same results: -1 for not found and false for out-of-range regions.
 */
package com.velledex.apache.commons;

/**
 *
 * Works with CharSequence
 *
  */
public class CharSequenceUtils {
    private static final int NOT_FOUND = -1;

    /**
     * A negative start is clamped to 0, and a start at or past the length skips the loop and
     * returns -1.
     */
    static int indexOf(final CharSequence cs, final int searchChar, int start) {
        if (cs instanceof String) {
            return ((String) cs).indexOf(searchChar, start);
        }
        final int sz = cs.length();
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < sz; i++) {
            if (cs.charAt(i) == searchChar) {
                return i;
            }

        }
        return NOT_FOUND;
    }

    /**
     * Converts both sequences to Strings, so its result follows String.indexOf, including its
     * handling of a negative or too-large start.
     */
    static int indexOf(final CharSequence cs, final CharSequence searchChar, final int start) {
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    /**
     * Compares length characters of cs from thisStart with substring from start. For example,
     * "Hello" from 3 with length 3 leaves srcLen 2, below 3, so it returns false.
     */
    static boolean regionMatches(final CharSequence cs, final boolean ignoreCase, final int thisStart,
                                 final CharSequence substring, final int start, final int length) {
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        }
        int index1 = thisStart;
        int index2 = start;
        int tmpLen = length;

        // Extract these first so we detect NPEs the same as the java.lang.String version
        final int srcLen = cs.length() - thisStart;
        final int otherLen = substring.length() - start;

        // Check for invalid parameters
        if (thisStart < 0 || start < 0 || length < 0) {
            return false;
        }

        // Check that the regions are long enough
        if (srcLen < length || otherLen < length) {
            return false;
        }

        while (tmpLen-- > 0) {
            final char c1 = cs.charAt(index1++);
            final char c2 = substring.charAt(index2++);

            if (c1 == c2) {
                continue;
            }

            if (!ignoreCase) {
                return false;
            }
            // The same check as in String.regionMatches():
            if (Character.toUpperCase(c1) != Character.toUpperCase(c2) && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                return false;
            }
        }
        return true;
    }
}
