/*
 * Checks ConditionVariable.wait(condition, timeout in ms). It returns as soon as a value set from
 * another thread meets the condition, and on timeout it returns the current value instead of
 * throwing.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConditionVariableTest {
    @Test
    public void waitsUntilASetValueMeetsTheCondition() throws Exception {
        ConditionVariable<Integer> value = new ConditionVariable<>(0);
        // Sets 1, 2 and 3 about 100 ms apart, so the waiter must skip 1 and 2 and wake only on 3.
        new Thread(() -> {
            for (int i = 1; i <= 3; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the setter thread.
                    return;
                }
                value.set(i);
            }
        }).start();
        assertEquals(Integer.valueOf(3), value.wait(v -> v == 3, 5000));
    }

    @Test
    public void givesTheCurrentValueWhenTheWaitTimesOut() throws Exception {
        ConditionVariable<String> value = new ConditionVariable<>("idle");
        long start = System.currentTimeMillis();
        assertEquals("idle", value.wait(v -> v.equals("done"), 200));
        // With no matching set, the call waits the full 200 ms before returning.
        assertTrue(System.currentTimeMillis() - start >= 200);
    }
}
