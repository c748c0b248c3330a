/*
 * Hands out loggers through a single LoggerController, which either a background thread started by
 * the constructor or initLogger fills in. Unless a controller is already set, that thread installs
 * a CommonJavaLoggingController with a rolling file handler and puts a console or Android handler
 * on the root logger. On Apple platforms and in unit tests no thread starts, so getters block
 * until initLogger supplies a controller. LOCK guards the controller and the init failure; getters
 * wait on it, and the first getter after a failed init rethrows the failure and clears it, so
 * later getters wait again.
 */
package com.velledex.utilities.logging;

import com.velledex.logger.LogLevel;
import com.velledex.logger.LoggerController;
import com.velledex.logger.MobolizeLogger;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.Platform;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A helper class to provide loggers throughout the application.
 *
 * The default logger controller is created asynchronously; callers wait
 * until it is available or a different controller has been set.
 */
public enum MoboLogger
{
    INSTANCE;

    /**
     * Monitor for the controller hand-off; the init thread and initLogger wake waiters with
     * notifyAll.
     */
    private final Object LOCK = new Object();

    /**
     * Set only by the init thread, and cleared by the first getter that throws it.
     */
    private volatile IllegalStateException initException;
    private volatile LoggerController loggerController;

    MoboLogger()
    {
        if (!Platform.isApple() && !Platform.isUnitTest())
        {
            Thread initThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Building under LOCK keeps getters blocked until the handlers are in place as
                    // well.
                    synchronized (LOCK)
                    {
                        try
                        {
                            // A controller that initLogger already gave is kept.
                            if (loggerController == null)
                            {
                                loggerController = new CommonJavaLoggingController();
                                // resetHandler takes LOCK again, which the same thread may do, and
                                // its getLoggerController returns at once since the controller was
                                // just set.
                                resetHandler();
                            }
                        }
                        catch (RuntimeException e)
                        {
                            // resetHandler wraps its checked failures in IllegalStateException, so
                            // they are caught here as well.
                            initException = new IllegalStateException(
                                    "Unable to initialize loggers.", e);
                        }
                        finally
                        {
                            // In finally so waiting getters wake on failure too and then see
                            // initException.
                            LOCK.notifyAll();
                        }
                    }
                }
            });
            initThread.start();
        }
    }

    public void resetHandler()
    {
        synchronized (LOCK)
        {
            if (!Platform.isApple())
            {
                Handler handler;
                Exception cause;
                try
                {
                    handler = new RollingFileHandler();
                    // The cast needs the current controller to be a CommonJavaLoggingController; a
                    // controller of another type set through initLogger makes this throw
                    // ClassCastException, which is not caught below.
                    CommonJavaLoggingController javaLoggingController = (CommonJavaLoggingController) getLoggerController();
                    // setHandler closes the file handler of any earlier reset.
                    javaLoggingController.setHandler(handler);

                    Class<?> handlerClass;
                    if (Platform.isOS(Platform.OS.ANDROID))
                    {
                        // Loaded by name so this class needs no compile-time link to it; if it is
                        // absent the method ends in IllegalStateException.
                        handlerClass = Class.forName("com.velledex.android.utilities.AndroidLoggingHandler");
                    }
                    else
                    {
                        handlerClass = JavaLoggingHandler.class;
                    }
                    handler = (Handler) handlerClass.newInstance();

                    resetRootHandler(handler);
                    // Returning here skips the throw below; every caught failure falls through to
                    // it with its cause.
                    return;
                }
                catch (IOException e)
                {
                    cause = e;
                }
                catch (ClassNotFoundException e)
                {
                    cause = e;
                }
                catch (InstantiationException e)
                {
                    cause = e;
                }
                catch (IllegalAccessException e)
                {
                    cause = e;
                }

                throw new IllegalStateException("Unable to reset handler", cause);
            }
        }
    }

    private static void resetRootHandler(Handler handler)
    {
        // The root logger is registered under the empty name.
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        int i;
        for (i = 0; i < handlers.length; i++)
        {
            Handler current = handlers[i];
            // The platform's default Android root handler and one that an earlier reset added are
            // removed; other root handlers stay. The class name is compared ignoring case.
            if (current.getClass().getName().equalsIgnoreCase("com.android.internal.logging.AndroidHandler")
                    || current.getClass() == handler.getClass())
            {
                // getHandlers returns an array, so removing from the logger during the loop does
                // not skip entries.
                rootLogger.removeHandler(current);
            }
        }
        // Added after the removals, so the root keeps at most one handler of this class.
        rootLogger.addHandler(handler);
    }

    /**
     * Returns a logger for the given name, waiting for the logger controller
     * to be initialized if needed.
     */
    public MobolizeLogger getMobolizeLogger(String name)
    {
        synchronized (LOCK)
        {
            // The loop waits again after spurious wakeups and after an interrupt, until there is a
            // controller or a failure.
            while (loggerController == null && initException == null)
            {
                try
                {
                    LOCK.wait();
                }
                catch (InterruptedException ex)
                {
                    DebugHelper.assertTrue(false, "Error waiting for MoboLogger to instantiate: "
                            + ex.getMessage());
                }
            }

            if (initException != null)
            {
                IllegalStateException e = initException;
                // Cleared so only this caller sees the failure.
                initException = null;
                throw e;
            }

            // The controller's getLogger runs while LOCK is held.
            return loggerController.getLogger(name);
        }
    }

    public org.slf4j.Logger getLogger(String name)
    {
        // The MobolizeLogger is returned as an slf4j Logger, with the same wait as
        // getMobolizeLogger.
        return getMobolizeLogger(name);
    }

    /**
     * Sets the log suffix and initializes the logger.
     */
    public void setSuffix(String logSuffix)
    {
        // Set before initLogger requests its first logger.
        System.setProperty("mobo_log_suffix", logSuffix);
        initLogger();
    }

    /**
     * Sets a different logger controller.
     *
     * @param loggerController
     */
    public void initLogger(LoggerController loggerController)
    {
        synchronized (LOCK)
        {
            // Replaces any controller, including one the init thread made; loggers already handed
            // out stay with the old controller.
            this.loggerController = loggerController;
            // Wakes the getters that wait for a controller.
            LOCK.notifyAll();
        }

        // Runs outside LOCK and goes through the normal wait, so an init failure can surface here.
        initLogger();
    }

    private void initLogger()
    {
        // Asking for a logger forces the wait for a controller before the debug line is logged.
        org.slf4j.Logger logger = getLogger(getClass().getName());
        logger.debug("Initialized logger ");
    }

    /**
     * Resets to the default log level.
     */
    public void resetLogging()
    {
        getLoggerController().resetLogging();
    }

    /**
     * Sets the log level for all loggers and the default log level.
     */
    public void setLogLevel(LogLevel logLevel)
    {
        // Existing loggers change first, then the default for later ones; with null, existing
        // loggers get INFO through toJdkLogLevel while the default falls back to WARN.
        getLoggerController().setLogLevel(logLevel);
        getLoggerController().setDefaultLogLevel(logLevel);
    }

    /**
     * Sets the log level for the specific named logger.
     */
    public void setLogLevel(String loggerName, LogLevel logLevel)
    {
        org.slf4j.Logger logger = getLogger(getClass().getName());
        // Logged at warn so the change shows under the default WARN level.
        logger.warn("setting logLevel={} loggerName={}", logLevel, loggerName);
        // With CommonJavaLoggingController this throws IllegalStateException for a name getLogger
        // has not created.
        getLoggerController().setLogLevel(loggerName, logLevel);
    }

    public void setDefaultLevel(LogLevel logLevel)
    {
        getLoggerController().setDefaultLogLevel(logLevel);
    }

    public void rollOver(org.slf4j.Logger logger)
    {
        // With CommonJavaLoggingController this has no effect.
        getLoggerController().rollOver(logger.getName());
    }

    public LogLevel getLogLevel()
    {
        return getLoggerController().getLogLevel();
    }

    private LoggerController getLoggerController()
    {
        synchronized (LOCK)
        {
            while (loggerController == null && initException == null)
            {
                try
                {
                    LOCK.wait();
                }
                catch (InterruptedException ex)
                {
                    DebugHelper.assertTrue(false, "Error waiting for MoboLogger to instantiate: "
                            + ex.getMessage());
                }
            }

            if (initException != null)
            {
                IllegalStateException e = initException;
                initException = null;
                throw e;
            }
        }

        // Read after leaving LOCK; the field is volatile, so this sees the value set by the init
        // thread or initLogger.
        return loggerController;
    }
}
