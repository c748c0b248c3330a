package com.velledex.utilities;

/**
 * Source of wall-clock time and of relative elapsed time.
 */
public interface Clock {
    /** Wall-clock time in milliseconds since the epoch. */
    long currentTimeMillis();

    /** Elapsed time in milliseconds from an arbitrary origin. */
    long currentElapsedTimeMillis();

    /** Elapsed time in nanoseconds from an arbitrary origin. */
    long currentElapsedTimeNanos();
}
