/*
 * Keeps one wrapped java.util.logging logger per name, creating it on first request with the
 * current default level and the shared handler and switching it to async mode. setHandler moves
 * every cached logger from the old handler to the new one and closes the old one; level changes go
 * through toJdkLogLevel, which maps the library's levels onto JDK levels. The logger map, the
 * handler and the default level are read and changed in synchronized methods on this instance;
 * resetLogging reaches the map only through the synchronized setLogLevel.
 */
package com.velledex.utilities.logging;

import com.velledex.logger.LogLevel;
import com.velledex.logger.LoggerController;
import com.velledex.logger.LoggerWrapper;
import com.velledex.logger.MobolizeLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonJavaLoggingController implements LoggerController
{
    /**
     * Fallback default, used at construction and whenever setDefaultLogLevel is given null.
     */
    private static final LogLevel LOGLEVEL_DEFAULT = LogLevel.WARN;
    /**
     * Level given to loggers that getLogger creates from now on; changing it does not touch
     * loggers already cached.
     */
    private LogLevel logLevelDefault = LOGLEVEL_DEFAULT;

    /**
     * Wrappers by logger name, filled only by getLogger.
     */
    protected final Map<String, LoggerWrapper> loggers = new HashMap<String, LoggerWrapper>();
    /**
     * May be null, in which case loggers created by getLogger get no handler from this controller.
     */
    protected Handler _handler;

    public CommonJavaLoggingController()
    {
    }

    public CommonJavaLoggingController(final Handler handler)
    {
        _handler = handler;
    }

    /**
     * Sets the handler to use.  The previous handler will be closed and discarded.
     */
    public synchronized void setHandler(Handler handler)
    {
        if (!loggers.isEmpty())
        {
            for (LoggerWrapper logger : loggers.values())
            {
                // The JDK logger is looked up again by the wrapper's name, so the handler is
                // swapped on the logger registered under that name.
                Logger javaLogger = Logger.getLogger(logger.getName());
                javaLogger.removeHandler(_handler);
                if (handler != null) javaLogger.addHandler(handler);
            }
        }
        // Closed only when it differs from the new one, so passing the current handler again
        // leaves it open.
        if (_handler != null && _handler != handler) _handler.close();
        _handler = handler;
    }

    /**
     * Returns a logger for the name specified.
     */
    public synchronized MobolizeLogger getLogger(String name)
    {
        // Repeated calls with the same name return the same wrapper, and its level is not reset to
        // the current default.
        LoggerWrapper logger = loggers.get(name);
        if (logger == null)
        {
            Logger javaLogger = Logger.getLogger(name);
            javaLogger.setLevel(CommonJavaLoggingController.toJdkLogLevel(logLevelDefault));
            // A JDK logger that already has handlers of its own does not get the shared one as
            // well, so its records are not written twice by this controller.
            if (javaLogger.getHandlers().length < 1 && _handler != null) javaLogger.addHandler(_handler);
            logger = new LoggerWrapper(javaLogger, name);
            logger.setAsync(true);
            loggers.put(name, logger);
        }
        return logger;
    }

    public void resetLogging()
    {
        // Reapplies the current default to every cached logger; with default WARN, a logger
        // earlier set to DEBUG goes back to WARNING.
        setLogLevel(logLevelDefault);
    }

    /**
     * Sets the log level for all loggers.
     */
    public synchronized void setLogLevel(LogLevel logLevel)
    {
        // Only cached loggers change; logLevelDefault is kept, so loggers created later still
        // start at the default.
        for (LoggerWrapper logger : loggers.values())
        {
            logger.setLevel(CommonJavaLoggingController.toJdkLogLevel(logLevel));
        }
    }

    public synchronized void setLogLevel(String loggerName, LogLevel logLevel)
    {
        LoggerWrapper wrapper = loggers.get(loggerName);
        if (wrapper == null)
        {
            // Only names already created through getLogger can be adjusted.
            throw new IllegalStateException("Unknown logger");
        }
        else
        {
            wrapper.setLevel(CommonJavaLoggingController.toJdkLogLevel(logLevel));
        }
    }

    public synchronized void setDefaultLogLevel(LogLevel logLevel)
    {
        this.logLevelDefault = (logLevel != null) ? logLevel : LOGLEVEL_DEFAULT;
    }

    public synchronized LogLevel getLogLevel()
    {
        return logLevelDefault;
    }


    /**
     * Calls with any name have no effect on this controller.
     */
    public void rollOver(String name)
    {
        // Not supported here
    }

    /**
     * Converts a logger level to a java util logger level
     */
    public static Level toJdkLogLevel(LogLevel level)
    {
        // Null maps to INFO, as does any constant not listed below.
        if (level == null) return Level.INFO;
        switch (level)
        {
            // ALL and TRACE both become FINEST and ERROR and FATAL both become SEVERE, so the
            // mapping cannot be reversed one to one.
            case ALL:   return Level.FINEST;
            case TRACE: return Level.FINEST;
            case DEBUG: return Level.FINE;
            case INFO:  return Level.INFO;
            case WARN:  return Level.WARNING;
            case ERROR: return Level.SEVERE;
            case FATAL: return Level.SEVERE;
            case OFF:   return Level.OFF;
            default:    return Level.INFO;
        }
    }



}
