package com.velledex.utilities;

import com.velledex.utilities.DispatchHelperAPI.DispatchTaskAPI;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import static com.velledex.utilities.DebugHelper.assertTrue;

/**
 * VelleDex common task scheduler, used for scheduling and running background jobs.
 * <p>
 * The actual scheduler is injected through {@link #init(DispatchHelperAPI)}, so that
 * it can be replaced per platform.  On non-Apple platforms a default JVM scheduler
 * is installed automatically.
 * <p>
 * Counts of outstanding tasks are tracked, and in DEBUG mode the number of tasks per
 * scheduling caller is tracked as well.
 *
 * @see CommonTaskScheduler#INSTANCE
*/
public enum CommonTaskScheduler {
    /**
     * Globally unique instance that provides a single point-of-entry into
     * VelleDex task scheduling.
     */
    INSTANCE;

    /**
     * How far to dig into the stack trace to get the caller name of the
     * public scheduling method.
     */
    private static final int CALLER_STACKTRACE_OFFSET = 2;

    /**
     * Maximum amount of time that a task should take.  A warning is logged
     * if this is exceeded.
     */
    private static final long MAX_TASK_TIME = 10_000;

    /**
     * Minimum indefinitely repeating task scheduling interval, in milliseconds.
     */
    private static final long MIN_INTERVAL = 1000;

    /**
     * Max outstanding tasks before we log that we've hit a high-water mark.
     */
    private static final int OUTSTANDING_TASKS_HIWATER = 40;

    /**
     * Minimum time (in ms) between warnings about too many outstanding
     * tasks.
     */
    private static final long OUTSTANDING_TASKS_HIWATER_INTERVAL = 60_000;

    /**
     * INSTANCE is constructed before this static field is assigned, so the constructor and
     * anything it calls must not log through LOGGER. CALLER_MAX_OUTSTANDING is not a compile-time
     * constant either, so it is also unset at that point.
     */
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CommonTaskScheduler.class.getSimpleName());

    /**
     * Maximum tasks to create for a particular scheduling caller.  Above this,
     * a warning is logged.  At {@link #OUTSTANDING_TASKS_HIWATER} or above, an
     * assertion is failed.
     */
    private static final Integer CALLER_MAX_OUTSTANDING = Integer.valueOf(5);

    /**
     * Set once by init() and cleared by onDestroy(). While null (on Apple before init, or after
     * onDestroy), scheduleImpl throws NullPointerException, which it logs, undoes the caller count
     * for, and rethrows.
     */
    private DispatchHelperAPI _scheduler;

    /**
     * Last runtime error thrown by a task.  In DEBUG mode, further scheduling fails
     * once this is set.
     */
    private volatile RuntimeException error = null;

    /**
     * Wall-clock time of the last high-water warning, used to limit such warnings to one per
     * OUTSTANDING_TASKS_HIWATER_INTERVAL.
     */
    private long lastWarning;

    // Stats about outstanding task counts, tracked separately for a little
    // bit more visibility into where leaks might occur.
    private final AtomicInteger outstandingTasksSingle = new AtomicInteger();  // single-shot tasks with no delay
    /**
     * getOutstanding() picks the bucket. A repeating task always counts here even when it has an
     * initial delay.
     */
    private final AtomicInteger outstandingTasksFuture = new AtomicInteger();  // single-shot tasks with a delay
    private final AtomicInteger outstandingTasksRepeat = new AtomicInteger();  // recurring tasks
    /**
     * Non-null only if DEBUG was set when INSTANCE was built. ConcurrentHashMap rejects null keys,
     * so while this map exists a caller name must be resolved for every task.
     */
    private final Map<String,Integer> tasksByCaller = (DebugHelper.isDebug() ? new ConcurrentHashMap<>() : null);

    CommonTaskScheduler() {
        // On Apple, _scheduler stays null until the platform code calls init().
        if (!Platform.isApple()) {
            init(new JavaDispatchHelper());
        }
    }

    /**
     * Convert (repeat, delayed) flags into the appropriate count of outstanding
     * tasks.
     *
     * @param repeating True if the task is indefinite repeating.
     * @param delayed True if this is a single-run task with a non-zero delay.
     * @return The task count holder based on the provided flags.
     */
    private AtomicInteger getOutstanding(boolean repeating, boolean delayed) {
        // Repeating wins over delayed, so a repeating task with an initial delay is counted as
        // REPEAT, never as FUTURE.
        return (repeating ? outstandingTasksRepeat : (delayed ? outstandingTasksFuture : outstandingTasksSingle));
    }

    /**
     * Register a task submitted by a particular scheduling caller. This is only
     * enabled in DEBUG mode.
     *
     * @param caller The subsystem where the timer is being created, used to provide
     *               additional info for debugging issues.
     */
    private static void addTask(String caller) {
        CommonTaskScheduler meta = INSTANCE;
        if (meta.tasksByCaller == null) {
            return;
        }
        // The get-then-put below must be atomic as a pair. The map's own thread safety covers only
        // single calls, hence the lock.
        synchronized(meta.tasksByCaller) {
            Integer cnt = meta.tasksByCaller.get(caller);
            if (cnt == null) {
                meta.tasksByCaller.put(caller, 1);
            } else {
                // cnt is the count before this task is added, so the warning first fires when a
                // caller adds its 7th outstanding task.
                if (cnt.intValue() > CALLER_MAX_OUTSTANDING.intValue()) {
                    LOGGER.warn("CTS: max tasks exceeded: cnt={} {}", cnt,
                                (DebugHelper.isDebug() ? DebugHelper.getCallers(3, 4) : caller));
                }
                // Fails when a caller already has 40 or more outstanding tasks, that is, when
                // adding the 41st.
                assertTrue(cnt.intValue() > 0 && cnt.intValue() < OUTSTANDING_TASKS_HIWATER,
                           "Too many CTS tasks: cnt={} who={} {}", cnt, caller,
                           (DebugHelper.isDebug() ? meta.tasksByCaller : ""));
                meta.tasksByCaller.put(caller, cnt.intValue() + 1);
            }
        }
    }

    /**
     * Un-register a task submitted for a particular caller.  This is for debugging only.
     *
     * @param caller The subsystem that created the scheduled task.
     * @return True if the task was found.
     */
    private static boolean removeTask(String caller) {
        CommonTaskScheduler meta = INSTANCE;
        if (meta.tasksByCaller == null) {
            // With tracking disabled, report success so cancel() does not log a spurious "not
            // found" error.
            return true;
        }
        synchronized(meta.tasksByCaller) {
            Integer cnt = meta.tasksByCaller.get(caller);
            if (cnt != null) {
                if (cnt.intValue() == 1) {
                    // Removing the key at zero keeps the map limited to callers that still have
                    // outstanding tasks.
                    meta.tasksByCaller.remove(caller);
                } else {
                    assertTrue(cnt.intValue() > 1);
                    meta.tasksByCaller.put(caller, cnt.intValue() - 1);
                }
            } else {
                LOGGER.warn("CTS: task not found: {}", caller);
                return false;
            }
        }
        return true;
    }

    /**
     * Init the scheduler with the appropriate scheduling method for the current
     * VelleDex platform.
     *
     * @param scheduler The scheduler to be used by VelleDex scheduling code.
     */
    public void init(DispatchHelperAPI scheduler) {
        // Only one scheduler at a time. On non-Apple platforms the constructor has already called
        // init(), so a second call fails this assertion unless onDestroy() ran first.
        assertTrue(this._scheduler == null);
        this._scheduler = scheduler;
    }

    /**
     * Run the provided runnable. (on a background thread). The timing is
     * essentially immediate.
     *
     * @param runner Code to be run.
     */
    public DispatchTaskAPI submit(SimpleCallbackAPI<Void> runner) {
        // Adapts the callback style; the callback always receives null.
        return submit(new Runnable() {
                @Override
                public void run() {
                    runner.callback(null);
                }
            });
    }

    /**
     * Run the provided runnable. (on a background thread). The timing is
     * essentially immediate.
     *
     * @param runner Code to be run.
     */
    public DispatchTaskAPI submit(Runnable runner) {
        // Delay 0 and period 0 make this an immediate single-shot task, counted in
        // outstandingTasksSingle.
        return scheduleImpl(runner, 0, 0);
    }


    /**
     * Run the provided runnable. (on a background thread). The timing should
     * be on the order of the specified delay.
     *
     * @param runner Code to be run.
     */
    public DispatchTaskAPI submit(Runnable runner, long delay) {
        // A positive delay counts in outstandingTasksFuture; 0 or a negative delay counts as
        // immediate.
        return scheduleImpl(runner, delay, 0);
    }

    /**
     * Schedule an indefinitely repeating task.
     *
     * @param runner Runner to be executed.
     * @param initialDelay How long to delay before the initial execution, in milliseconds.
     * @param period How long to delay successive executions, in milliseconds.
     */
    public DispatchTaskAPI schedule(Runnable runner, long initialDelay, long period) {
        // A period of 0 or less makes this a single-shot task. A positive period below
        // MIN_INTERVAL (1000 ms) fails an assertion.
        return scheduleImpl(runner, initialDelay, period);
    }

    /**
     * Common handler for all scheduled tasks. Keeps track of outstanding tasks so
     * that orphaned tasks can be noticed.
     *
     * @param runner The code to execute.
     * @param initialDelay How long to delay before initial execution.
     * @param period How long to wait between repeat executions, or 0 if only a single execution.
     * @return A handle to the task, or null if the task was not scheduled.
     */
    private DispatchTaskAPI scheduleImpl(Runnable runner, long initialDelay, long period) {
        // After any task has thrown a RuntimeException, DEBUG mode refuses all further scheduling.
        // Outside DEBUG the error is recorded but scheduling continues.
        if (this.error != null) {
            if (DebugHelper.isDebug()) {
                throw new FatalError(this.error);
            }
        }

        Logger logger = LOGGER;
        String caller = null;
        if (logger.isDebugEnabled() || DebugHelper.isDebug()) {
            // The offset is counted from this frame, so adding or removing a wrapper frame between
            // the public method and here changes which frame is reported.
            caller = DebugHelper.getCaller(CALLER_STACKTRACE_OFFSET);
        }
        DispatchTaskAPI scheduledTask = null;
        try {
            try {
                // The caller is registered before scheduling, so the task may already be running
                // by the time its count exists.
                addTask(caller);
                if (period <= 0) {
                    scheduledTask = this._scheduler.schedule(runner, initialDelay, caller);
                } else {
                    // Outside DEBUG a failed assertion only logs, so a too-short period is still
                    // scheduled.
                    assertTrue(period >= MIN_INTERVAL, "Bad schedule interval " + period);
                    scheduledTask = this._scheduler.scheduleAtFixedRate(runner, initialDelay, period, caller);
                }
            } catch (RuntimeException e) {
                logger.error("CTS: error scheduling {}: {}", runner, e.getMessage());
                throw e;
            }
        } catch (Throwable e) {
            removeTask(caller);
            throw e;
        }
        long outstandingCnt = 0;
        if (scheduledTask != null) {
            outstandingCnt = getOutstanding((period > 0), (initialDelay > 0)).incrementAndGet();
            // Single-shot tasks log at debug level while at or below 40 outstanding, or while a
            // warning was issued in the last 60 s. Every repeating task takes the warn branch and
            // restarts that 60 s window. Example: a 41st single-shot task 2 minutes after the last
            // warning logs a warning and resets lastWarning.
            if ((period <= 0)
                && ((outstandingCnt <= OUTSTANDING_TASKS_HIWATER)
                    || (this.lastWarning >= System.currentTimeMillis() - OUTSTANDING_TASKS_HIWATER_INTERVAL)))
            {
                logger.debug("CTS: task added cnt={} {} {} {}", outstandingCnt, scheduledTask, tasksByCaller,
                             (DebugHelper.isDebug() ? DebugHelper.getCallers(CALLER_STACKTRACE_OFFSET, 4) : ""));
            } else {
                this.lastWarning = System.currentTimeMillis();
                logger.warn("CTS: task added cnt={} > {} {} {} {}", outstandingCnt,
                            (period > 0 ? "REPEAT" : OUTSTANDING_TASKS_HIWATER),
                            scheduledTask, tasksByCaller,
                            (DebugHelper.isDebug() ? DebugHelper.getCallers(CALLER_STACKTRACE_OFFSET, 4) : ""));
            }
        } else {
            // No task was scheduled, so drop it from our internal tracking.
            removeTask(caller);
        }
        // Null if the platform scheduler declined the task; its caller count was already released
        // above.
        return scheduledTask;
    }

    /**
     * After this, scheduling fails until init() is called again.
     */
    public synchronized void onDestroy() {
        if (this._scheduler != null) {
            this._scheduler.onDestroy();
            this._scheduler = null;
        }
    }

    //
    //  S U P P O R T    S Y S T E M
    //
    //
    /**
     * Base dispatch task class. Handles issues common to the platform-specific
     * implementations.
     */
    protected static abstract class BaseDispatchTask implements DispatchTaskAPI, Runnable {
        private final Runnable _runner;
        /**
         * Set by the first run of a single-shot task or by cancel(), whichever comes first. The
         * other then sees true, so a single-shot task runs at most once and is released only once.
         */
        private final AtomicBoolean isDone = new AtomicBoolean(false);
        /** How many ms to delay before initial execution, may be 0 if immediate or repeating. */
        protected final long _initialDelay;
        /** How many ms to delay between repeat executions, or 0 if single execution. */
        protected final long _interval;
        /** Who created this task. */
        protected final String _who;

        BaseDispatchTask(Runnable runner, long initialDelay, long interval, String who) {
            this._initialDelay = initialDelay;
            this._interval = interval;
            this._who = who;
            this._runner = runner;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            // Repeating tasks never touch isDone here, so a repeating run cannot block a later
            // cancel(). A single-shot task that cancel() got to first does not run.
            boolean runs = (isRepeating()) || !isDone.getAndSet(true);
            try {
                if (runs) {
                    CommonTaskScheduler meta = CommonTaskScheduler.INSTANCE;
                    LOGGER.debug("CTS: task start: cnt={} {}",
                                 meta.getOutstanding(isRepeating(), this._initialDelay > 0), this);
                    this._runner.run();
                } else {
                    // Reaching here means a single-shot task has already run or been cancelled.
                    assertTrue(!isRepeating());
                }
            } catch (Throwable e) {
                // Only RuntimeExceptions are recorded and later block scheduling in DEBUG. Other
                // throwables are only reported through the assertion below.
                if ((e instanceof RuntimeException)) {
                    CommonTaskScheduler.INSTANCE.error = (RuntimeException) e;
                }
                // In DEBUG this assertion throws out of run(). The finally block still releases
                // the counts first.
                assertTrue(false, "Unexpected error, ignoring: message='" + e.getMessage()
                               + "' stackTrace=" + Arrays.toString(e.getStackTrace()));
            } finally {
                CommonTaskScheduler meta = CommonTaskScheduler.INSTANCE;
                AtomicInteger outstanding = meta.getOutstanding(isRepeating(), _initialDelay > 0);
                // Single-shot tasks are released after running; cancel() released one that it got
                // to first. Repeating tasks are released only by cancel().
                if (!isRepeating() && runs) {
                    outstanding.decrementAndGet();
                    removeTask(this._who);
                }
                long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime > MAX_TASK_TIME) {
                    LOGGER.warn("CTS: task took={} > {}: cnt={} {}", elapsedTime, MAX_TASK_TIME,
                                outstanding, this);
                } else {
                    LOGGER.debug("CTS: task took={}: cnt={} {}", elapsedTime, outstanding, this);
                }
            }
        }

        public boolean isRepeating() {
            return (this._interval > 0);
        }

        @Override
        public boolean cancel() {
            // Already ran or already cancelled: return without touching the counts, which were
            // released at that time. A second cancel of a repeating task fails this assertion.
            if (isDone.getAndSet(true)) {
                assertTrue(!isRepeating());
                return true;
            }
            // Reached at most once per task, because isDone was just set.
            boolean cancelled = doCancel();
            assertTrue(cancelled);
            CommonTaskScheduler meta = CommonTaskScheduler.INSTANCE;
            AtomicInteger ptr = meta.getOutstanding(isRepeating(), this._initialDelay > 0);
            long newValue = (cancelled ? ptr.decrementAndGet() : ptr.get());
            if (!removeTask(this._who)) {
                LOGGER.error("CTS: cancel task not found: cancelled={} cnt={} {}",
                             cancelled, newValue, this);
            } else {
                LOGGER.debug("CTS: cancel task found: cancelled={}, cnt={} {}",
                             cancelled, newValue, this);
            }
            return cancelled;
        }

        @Override
        public String toString() {
            // Uses identity hash so that the same task can be recognized across log lines
            return ("task@" + System.identityHashCode(this) + "{when=" + this._interval + "/"
                    + this._initialDelay + ", who=" + this._who + "}");
        }

        @Override
        public boolean isDone() {
            return isDone.get();
        }

        /**
         * Stops the underlying platform task. Called at most once per task, from cancel(); true
         * means it will not run again.
         */
        public abstract boolean doCancel();
    }

    /**
     * Dispatch task backed by a JVM {@link ScheduledFuture}.
     */
    @SuppressWarnings("SameParameterValue")
    protected static class JavaDispatchTask extends BaseDispatchTask {

        /** Internal handle to the "real" scheduled task. */
        private ScheduledFuture<?> _canceller;

        public JavaDispatchTask(Runnable runner, long initialDelay, long interval, String who) {
            super(runner, initialDelay, interval, who);
        }

        public void setCanceller(Object canceller) {
            // Anything other than a ScheduledFuture throws ClassCastException here.
            this._canceller = (ScheduledFuture<?>) canceller;
        }

        @Override
        public boolean doCancel() {
            // No handle yet counts as cancelled. cancel(true) also interrupts a run that is in
            // progress.
            return (this._canceller == null || this._canceller.cancel(true));
        }

        /**
         * The task is done only when both this task and its ScheduledFuture
         * (if any) are done.
         *
         * @return True if the task is done.
         */
        @Override
        public boolean isDone() {
            // For a repeating task the future completes only once cancelled, so before that this
            // stays false.
            return (super.isDone() && (this._canceller == null || this._canceller.isDone()));
        }
    }

    /**
     * Default JVM scheduler implementation based on a {@link ScheduledThreadPoolExecutor}.
     */
    protected class JavaDispatchHelper implements DispatchHelperAPI {
        private final ScheduledThreadPoolExecutor _scheduler;
        private static final String THREADNAME_PREFIX = "CTS-";
        /** Upper bound for the core pool size. */
        private static final int NUMTHREADS_ANDROID_MAX = 8;
        /** Initial core pool size. */
        private static final int NUMTHREADS_ANDROID_MIN = 4;
        /** Sequence number for thread names, appended to prefix. */
        private final AtomicInteger threadId = new AtomicInteger(1);

        JavaDispatchHelper() {
            // ScheduledThreadPoolExecutor runs as a fixed-size pool of core threads, so growth
            // comes only from setCorePoolSize in adjustPool().
            this._scheduler = new ScheduledThreadPoolExecutor(NUMTHREADS_ANDROID_MIN, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable target) {
                    // Threads are named CTS-1, CTS-2 and so on.
                    return new Thread(target, THREADNAME_PREFIX + threadId.getAndIncrement());
                }
            });
        }

        @Override
        public JavaDispatchTask schedule(Runnable runner, long delay, String who) {
            adjustPool();
            JavaDispatchTask task = new JavaDispatchTask(runner, delay, 0, who);
            // The wrapper is submitted, not runner, so run() does the bookkeeping. The handle is
            // attached after submission, so a quick task may start before setCanceller runs.
            task.setCanceller(this._scheduler.schedule(task, delay, TimeUnit.MILLISECONDS));
            return task;
        }

        @Override
        public JavaDispatchTask scheduleAtFixedRate(Runnable runner, long initialDelay,
                                                    long interval, String who)
        {
            adjustPool();
            JavaDispatchTask task = new JavaDispatchTask(runner, initialDelay, interval, who);
            // The wrapper is submitted, not runner, so each run is timed and an error is caught and
            // recorded there instead of ending the later runs.
            task.setCanceller(this._scheduler.scheduleAtFixedRate(task, initialDelay, interval,
                                                                  TimeUnit.MILLISECONDS));
            return task;
        }

        /**
         * Grow the core pool size with the number of outstanding immediate tasks,
         * up to {@link #NUMTHREADS_ANDROID_MAX}.  The pool is never shrunk.
         */
        private void adjustPool() {
            // Read before scheduleImpl counts the new task. Example: with 4 core threads, 5
            // outstanding immediate tasks raise the pool to 5, and 12 raise it to 8.
            int curNum = outstandingTasksSingle.get();
            if (curNum > this._scheduler.getCorePoolSize()) {
                int newNum = Math.min(curNum, NUMTHREADS_ANDROID_MAX);
                this._scheduler.setCorePoolSize(newNum);
                LOGGER.warn("Increased thread pool to {}", this._scheduler.getCorePoolSize());
            }
        }

        @Override
        public void onDestroy() {
            // Interrupts running tasks and drops queued ones. Dropped tasks never reach run(), so
            // their outstanding counts are not released.
            this._scheduler.shutdownNow();
        }
    }

}
