package com.velledex.mobo.browser.exceptions;

import com.velledex.logger.LoggerWrapper;
import com.velledex.utilities.logging.MoboLogger;

/**
 * Logs an uncaught exception and ends the process, so that the Watchdog restarts the run from its
 * saved state.
 */
public class ANRExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final LoggerWrapper LOGGER = (LoggerWrapper) MoboLogger.INSTANCE.getMobolizeLogger(ANRExceptionHandler.class.getSimpleName());

    static {
        // The record must be written before the process ends.
        LOGGER.setAsync(false);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        LOGGER.error("Uncaught exception in " + thread.getName() + ", ending the process", e);
        System.exit(1);
    }
}
