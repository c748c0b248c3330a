/*
 * Prints each record that passes the handler's own level and filter to standard output as "LEVEL:
 * module message", where module is at most the last 30 characters of the logger name and the level
 * is reduced to one of four labels. A thrown exception adds a header line and its stack trace,
 * which printStackTrace writes to standard error. flush and close have nothing to do.
 */
package com.velledex.utilities.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A handler that writes log records to standard output.
 */
public class JavaLoggingHandler extends Handler
{
    private static final String TAG = "JavaLoggingHandler";

    public JavaLoggingHandler()
    {
    }

    /**
     * Logs a log record.
     */
    public void publish(LogRecord record)
    {
        if (!super.isLoggable(record))
        {
            return;
        }

        String moduleName = record.getLoggerName();
        // Keeps the tail of long names: a 42-character name loses its first 12 characters.
        if (moduleName.length() > 30) moduleName = moduleName.substring(moduleName.length() - 30);

        log(moduleName, record);
    }

    /**
     * Logs a message.
     */
    protected void log(String module, LogRecord record)
    {
        try
        {
            String levelStr = JavaLoggingHandler.getLogLevel(record.getLevel());
            // getMessage is printed raw, so parameters in the record are not substituted into it.
            System.out.println(levelStr + ": " + module + " " + record.getMessage());
            if (record.getThrown() != null)
            {
                System.out.println(levelStr + " " + module);
                record.getThrown().printStackTrace();
            }
        }
        catch (RuntimeException e)
        {
            // Runtime failures while printing are reported and swallowed, so a logging error never
            // reaches the code that logged.
            System.out.println(JavaLoggingHandler.TAG + ": Error logging message. e=" + e.getMessage());
            e.printStackTrace();
        }
    }

    private static String getLogLevel(Level level)
    {
        // Compares JDK int values: SEVERE and above gives ERROR, WARNING gives WARN, INFO gives
        // INFO, and CONFIG, FINE and everything lower give DEBUG.
        int levelValue = level.intValue();
        if (levelValue >= Level.SEVERE.intValue()) return "ERROR";
        if (levelValue >= Level.WARNING.intValue()) return "WARN";
        if (levelValue >= Level.INFO.intValue()) return "INFO";
        return "DEBUG";
    }

    public void flush()
    {
    }

    public void close() throws SecurityException
    {
    }
}
