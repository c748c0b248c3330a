/*
 * Checks that, in unit-test mode, a thread asking MoboLogger for a logger blocks until a caller
 * passes in a controller, and then gets that controller's logger. The order matters: unit-test
 * mode is set first, the getter starts, and the controller is handed in only afterward.
 */
package com.velledex.utilities.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.velledex.logger.MobolizeLogger;
import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.Platform;

import org.junit.Test;

/** A fresh process of its own: under unit tests MoboLogger waits for a caller's controller. */
public class UnitTestControllerTest {
    @Test
    public void aWaitingGetterGetsTheControllerThatACallerGives() throws Exception {
        LibrarySetup.init();
        // Unit-test mode makes getMobolizeLogger wait instead of building a default controller.
        Platform.setUnitTest(true);
        MobolizeLogger[] got = new MobolizeLogger[1];
        Thread waiting = new Thread(() -> got[0] = MoboLogger.INSTANCE.getMobolizeLogger("waiting"));
        waiting.start();
        // Gives the waiting thread time to block before the controller arrives.
        Thread.sleep(300);
        CommonJavaLoggingController given = new CommonJavaLoggingController();
        MoboLogger.INSTANCE.initLogger(given);
        // The join is bounded, so a getter that never wakes fails the assert instead of hanging.
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        assertSame(given.getLogger("waiting"), got[0]);
    }
}
