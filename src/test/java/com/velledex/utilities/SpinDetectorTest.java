/*
 * Checks that SpinDetector flags a loop only when more than maxSpins calls fall within maxTime. A
 * reset flag, beforeSleep, or a gap longer than the optional fourth bound each restart the count.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpinDetectorTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void failsOnceMoreThanMaxSpinsLandWithinMaxTime() {
        // Arguments: a label, at most 3 spins, within 10000 ms.
        SpinDetector detector = new SpinDetector("loop", 3, 10000);
        int[] counter = new int[1];
        // The first three calls stay within the limit, and each one raises the caller's counter by
        // one, to 1, 2 and 3.
        for (int i = 1; i <= 3; i++) {
            assertFalse(detector.isSpinning(false, counter));
            assertEquals(i, counter[0]);
        }
        // The fourth call exceeds 3 spins and reports spinning. The caller's counter reads 4,
        // while the detector's own count drops back to 0.
        assertTrue(detector.isSpinning(false, counter));
        assertEquals(4, counter[0]);
        assertEquals(0, detector.getSpinCounter());
    }

    @Test
    public void aResetASleepOrASlowSpinRestartsTheCount() throws Exception {
        SpinDetector detector = new SpinDetector("loop", 1, 10000, 50);
        assertFalse(detector.isSpinning(false));
        // Passing true resets the count, so the next call starts again from one spin.
        assertFalse(detector.isSpinning(true));
        assertFalse(detector.isSpinning(false));
        detector.beforeSleep();
        Thread.sleep(5);
        // The first call after beforeSleep leaves the count at 0. The two calls after it reach 2,
        // which exceeds the limit of 1.
        assertFalse(detector.isSpinning(false));
        assertEquals(0, detector.getSpinCounter());
        assertFalse(detector.isSpinning(false));
        assertTrue(detector.isSpinning(false));

        SpinDetector slow = new SpinDetector("slow", 1, 10000, 50);
        assertFalse(slow.isSpinning(false));
        // A 100 ms pause exceeds the 50 ms fourth argument, so the count restarts at 0.
        Thread.sleep(100);
        assertFalse(slow.isSpinning(false));
        assertEquals(0, slow.getSpinCounter());

        // maxTime is 50 ms here, so two spins 100 ms apart never fall in the same window.
        SpinDetector spread = new SpinDetector("spread", 1, 50);
        assertFalse(spread.isSpinning(false));
        Thread.sleep(100);
        assertFalse(spread.isSpinning(false));
    }
}
