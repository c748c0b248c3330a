package com.velledex.utilities.logging;

import static org.junit.Assert.assertSame;

import com.velledex.utilities.LibrarySetup;

import org.junit.Test;

/** A fresh process of its own: MoboLogger builds its default controller on a thread when it starts. */
public class GivenControllerTest {
    @Test
    public void keepsTheControllerThatACallerGivesAtStart() throws Exception {
        LibrarySetup.init();
        CommonJavaLoggingController given = new CommonJavaLoggingController();
        MoboLogger.INSTANCE.initLogger(given);
        Thread.sleep(500);
        assertSame(given.getLogger("mine"), MoboLogger.INSTANCE.getLogger("mine"));
    }
}
