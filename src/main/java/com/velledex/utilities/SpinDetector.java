/*
 * Counts calls made in a busy loop and reports a spin when more than maxSpinCount of them fall
 * within maxSpinTime milliseconds. The caller invokes isSpinning on each pass. It restarts the
 * count when asked to, when the time window has run out, when calls are more than minSpinInterval
 * ms apart, or when beforeSleep was stamped and more than minSleepTime ns passed before the check.
 * The counter, window start and timestamps are plain fields carried from one call to the next.
 */
package com.velledex.utilities;

import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class SpinDetector {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SpinDetector.class.getSimpleName());
    /**
     * 500 microseconds in nanoseconds: the time after beforeSleep that must be exceeded for a
     * check to reset the count.
     */
    private static final long MIN_SLEEPTIME_DEFAULT = TimeUnit.MICROSECONDS.toNanos(500);
    private final long _maxSpinCount;

    private final long _maxSpinTime;
    private final long _minSpinInterval;
    private final long _minSleepTime;
    private final String _who;
    private int _spinCounter;
    private long _spinStartTime;
    private long _lastSpinCheck;
    private long _sleepTime;

    public SpinDetector(String who, long maxSpinCount, long maxSpinTime, long minSpinInterval,
                        long minSleepTime) {
        _who = who;
        _maxSpinCount = maxSpinCount;
        _maxSpinTime = maxSpinTime;
        _minSpinInterval = minSpinInterval;
        _minSleepTime = minSleepTime;
    }

    public SpinDetector(String who, long maxSpinCount, long maxSpinTime, long minSpinInterval) {
        this(who, maxSpinCount, maxSpinTime, minSpinInterval, MIN_SLEEPTIME_DEFAULT);
    }

    public SpinDetector(String who, long maxSpinCount, long maxSpinTime) {
        // A zero interval turns the gap check off.
        this(who, maxSpinCount, maxSpinTime, 0);
    }

    /**
     * Once stamped, the next check that finds more than _minSleepTime ns elapsed resets the count
     * instead of counting a spin.
     */
    public void beforeSleep() {
        _sleepTime = System.nanoTime();
    }

    public boolean isSpinning(boolean any_reason_to_reset) {
        return isSpinning(any_reason_to_reset, null);
    }

    public boolean isSpinning(boolean any_reason_to_reset, int[] spinCounter) {
        boolean reset_spin = false;
        boolean return_failed = false;
        long nowNanos = 0;

        if (_sleepTime > 0) {
            nowNanos = System.nanoTime(); // to avoid calling nanoTime() for nothing
        }

        // A negative stamp counts as no elapsed time, so only a positive stamp older than
        // _minSleepTime forces the reset.
        if (any_reason_to_reset || (_sleepTime != 0 &&
                (_sleepTime > 0 ? (nowNanos - _sleepTime) : 0) > _minSleepTime)) {
            reset_spin = true;
        } else {
            _spinCounter++;

            long now = System.currentTimeMillis();

            if (_spinStartTime == 0) {
                _spinStartTime = now;
            }

            final long runtime = now - _spinStartTime;
            // Spins spread over more than the max spin time only restart the count
            boolean over_spun = runtime > _maxSpinTime;

            // With maxSpinCount 10 and maxSpinTime 1000, the eleventh counted call within one
            // second returns true, logs an error and restarts the count.
            if (!over_spun && (_spinCounter > _maxSpinCount)) {
                return_failed = true;

                LOGGER.error("Spin detected {}: count={} time={}<{}", _who, _spinCounter,
                        runtime, _maxSpinTime);
            }

            if (!over_spun && !return_failed && (_minSpinInterval > 0)) {
                // _lastSpinCheck starts at 0, so with a positive interval the first counted check
                // exceeds it and restarts the count.
                final long sinceLastCheck = now - _lastSpinCheck;

                if (sinceLastCheck > _minSpinInterval) {
                    over_spun = true;
                }
            }

            if (over_spun || return_failed) {
                reset_spin = true;
            } else if ((_spinCounter & 0xF) == 0) {
                LOGGER.warn("Spin check {}: count={} time={}<{}", _who, _spinCounter,
                        runtime, _maxSpinTime);
            } else {
                LOGGER.debug("Spin check {}: count={} time={}<{}", _who, _spinCounter,
                        runtime, _maxSpinTime);
            }

            _lastSpinCheck = now;
        }

        // The stamp covers the next check only.
        _sleepTime = 0;

        // The caller sees the count as it stood at this check, before the reset below zeroes it.
        if (spinCounter != null) {
            spinCounter[0] = _spinCounter;
        }

        if (reset_spin) {
            _spinStartTime = 0;
            _spinCounter = 0;
        }

        return return_failed;
    }

    public long getSpinStartTime() {
        return _spinStartTime;
    }

    public int getSpinCounter() {
        return _spinCounter;
    }
}
