package com.velledex.utilities;

/**
 * Helper for task dispatching that provides an abstraction layer that
 * insulates VelleDex from differences in what task mechanisms are available
 * on a particular platform.
 */
public interface DispatchHelperAPI {

    /**
     * Handle to a scheduled background task.
     */
    interface DispatchTaskAPI {
        /**
         * Cancel this task from the scheduler, such that it will either not
         * run (it has not fired yet), or if it has fired, that it will not
         * be rescheduled.
         *
         * @return true if task successfully cancelled
         */
        boolean cancel();

        /**
         * Determines whether this task has completed or was cancelled.
         *
         * @return <code>true</code> if this task is complete,
         *          <code>false</code> otherwise
         */
        boolean isDone();
    }

    /**
     * Schedule a VelleDex background task for execution. This separates VelleDex' task
     * scheduling (managed by {@link CommonTaskScheduler}) from the underlying platform's
     * scheduling mechanism.
     *
     * @param runner What to do when the task runs.
     * @param initialDelay How long to wait (in MS) before the task executes, or 0 for
     *                     immediate execution on a background thread.
     * @param who  Caller where the scheduling is occurring, for debugging reasons.
     * @return The task created.
     */
    DispatchTaskAPI schedule(Runnable runner, long initialDelay, String who);
    /**
     * Schedule a repeating VelleDex background task for execution. This separates VelleDex'
     * task scheduling (managed by {@link CommonTaskScheduler}) from the underlying platform's
     * scheduling mechanism.
     *
     * @param runner What to do when the task runs.
     * @param initialDelay How long to wait (in MS) before the task executes, or 0 for
     *                     immediate execution on a background thread.
     * @param period Delay (in MS) between subsequent task runs.
     * @param who  Caller where the scheduling is occurring, for debugging reasons.
     * @return The task created.
     */
    DispatchTaskAPI scheduleAtFixedRate(Runnable runner, long initialDelay, long period, String who);

    /**
     * Releases the platform scheduler. CommonTaskScheduler calls this from its own onDestroy() and
     * then drops the reference, so this helper must not be used afterwards. The default JVM
     * implementation interrupts running tasks and discards pending ones, so tasks still queued
     * never run and are never counted as finished or cancelled.
     */
    void onDestroy();
}
