package com.velledex.utilities;

/**
 * A synchronization primitive that lets a thread wait for a condition on a value to be true.
 * <p>
 * There is no "get()" method; the current value is returned by {@link #wait(SimpleFunctionAPI, long)}
 * and {@link #set(Object)}.  To wake up waiting threads, set() a new value.  The condition
 * is a simple SimpleFunctionAPI&lt;T,Boolean&gt;.
 */
@SuppressWarnings("unused")
public class ConditionVariable<T> {

    /** Current value. */
    private T value;

    public ConditionVariable(T value) {
        this.value = value;
    }

    /**
     * Wait for the specified condition to be true.
     *
     * @param condition The condition we are waiting for.
     * @param maxWait How long to wait, in milliseconds, or 0 to await forever.
     * @return The current value
     * @throws InterruptedException If the thread is interrupted while waiting.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public synchronized T wait(SimpleFunctionAPI<T,Boolean> condition, long maxWait)
        throws InterruptedException
    {
        long startTime = System.currentTimeMillis();
        // The condition is rechecked after every wakeup, covering spurious wakeups and set()
        // values that do not satisfy it.
        while (!condition.func(this.value)) {
            if (isTimedOut(startTime, maxWait)) {
                break;
            } else {
                // Each wait uses the full maxWait, not the time left, so with repeated wakeups the
                // total can exceed maxWait. With maxWait 0 it waits until notified.
                wait(maxWait);
            }
        }
        return this.value;
    }

    /**
     * See {@link #wait(SimpleFunctionAPI,long)}
     *
     * @param condition The function used to measure the condition of interest.
     * @return The current value.
     * @throws InterruptedException If the thread is interrupted while waiting.
     */
    public synchronized T wait(SimpleFunctionAPI<T,Boolean> condition) throws InterruptedException {
        return wait(condition, 0);
    }

    /**
     * Set a new value and wake up all waiting threads.
     *
     * @return Current value of the condition variable.
     */
    public synchronized T set(T value) {
        this.value = value;
        // All waiters are woken because each may be waiting on a different condition.
        notifyAll();
        return this.value;
    }

    /**
     * Check to see if we've timed out.
     *
     * @param startTime Start time from System.currentTimeMillis().
     * @param maxWait Max time to wait, or 0 if waiting forever.
     * @return true if we've timed out.
     */
    private boolean isTimedOut(long startTime, long maxWait) {
        // A maxWait of 0 never times out. Otherwise time out only once strictly past startTime +
        // maxWait.
        return (maxWait > 0 && System.currentTimeMillis() > startTime + maxWait);
    }

}
