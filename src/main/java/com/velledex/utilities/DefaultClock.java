package com.velledex.utilities;

/**
 * Default clock implementation, just uses the system calls via
 * {@link System#currentTimeMillis()} (wall-clock time) and
 * {@link System#nanoTime()} (nanosecond relative time).
 */
public class DefaultClock implements Clock {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long currentElapsedTimeMillis() {
        // Integer division truncates, so 1,999,999 ns gives 1 ms. nanoTime has an arbitrary
        // origin, so only differences between readings are meaningful.
        return System.nanoTime()/1000000;
    }

    @Override
    public long currentElapsedTimeNanos() {
        return System.nanoTime();
    }

}
