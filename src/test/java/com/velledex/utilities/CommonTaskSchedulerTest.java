/*
 * Exercises the process-wide task scheduler. Tasks submitted now or after a delay run on its own
 * named threads and then report done. A repeating task keeps its schedule after its first run
 * throws, and stops after cancel. A cancelled delayed task never runs, and a task that throws does
 * not stop later tasks from running.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.DispatchHelperAPI.DispatchTaskAPI;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommonTaskSchedulerTest {
    /**
     * A singleton shared by both tests, so tasks from one test may still be pending while the
     * other runs.
     */
    private final CommonTaskScheduler cts = CommonTaskScheduler.INSTANCE;

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void runsSubmittedDelayedAndRepeatingTasksOnItsThreads() throws Exception {
        CountDownLatch ran = new CountDownLatch(2);
        String[] thread = new String[1];
        DispatchTaskAPI now = cts.submit(value -> {
            thread[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        long start = System.currentTimeMillis();
        // start is taken before this submit, so the elapsed check measures the 300 ms delay from
        // submission.
        DispatchTaskAPI later = cts.submit(ran::countDown, 300);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 300);
        // Worker threads carry the "CTS-" name prefix.
        assertTrue(thread[0].startsWith("CTS-"));
        // The latch is counted down inside the task body, which can be before the task is marked
        // done; the short sleep covers that gap.
        Thread.sleep(50);
        assertTrue(now.isDone() && later.isDone());

        AtomicInteger runs = new AtomicInteger();
        // With delay 0 and period 1000 ms it runs at about 0, 1000 and 2000 ms, so 3 runs by 2500
        // ms, even though the first run throws.
        DispatchTaskAPI repeating = cts.schedule(() -> {
            if (runs.incrementAndGet() == 1) throw new IllegalStateException("the first run fails");
        }, 0, 1000);
        Thread.sleep(2500);
        assertFalse(repeating.isDone());
        assertTrue(repeating.cancel());
        assertTrue(repeating.isDone());
        int count = runs.get();
        assertEquals(3, count);
        // Waiting longer than one period after cancel shows no further run happens.
        Thread.sleep(1200);
        assertEquals(count, runs.get());
    }

    @Test
    public void aCancelledTaskNeverRunsAndAFailingTaskLeavesTheSchedulerWorking() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        DispatchTaskAPI task = cts.submit(runs::incrementAndGet, 500);
        // Cancel before the 500 ms delay succeeds; cancelling again also returns true.
        assertTrue(task.cancel());
        assertTrue(task.isDone());
        assertTrue(task.cancel());

        cts.submit(() -> {
            throw new IllegalStateException("task failed");
        });
        CountDownLatch after = new CountDownLatch(1);
        // Submitted after the failing task, this must still run, so the exception did not stop the
        // worker.
        cts.submit(after::countDown, 100);
        assertTrue(after.await(5, TimeUnit.SECONDS));
        // Together with the earlier waits this passes the cancelled task's 500 ms delay, so it
        // would have run by now if cancel had failed.
        Thread.sleep(600);
        assertEquals(0, runs.get());
    }
}
