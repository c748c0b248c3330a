/*
 * Turns java.util.logging records into logcat lines. publish drops records that fail the handler's
 * level or filter, shortens the logger name into a tag, appends any stack trace to the message,
 * and maps the level to a logcat priority through getPriority. flush and close have nothing to do,
 * since each record goes straight to Log.println.
 */
package com.velledex.android.utilities;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A handler that writes log records to logcat, with levels bucketed as JavaLoggingHandler does.
 * MoboLogger loads it by name on Android.
 */
public class AndroidLoggingHandler extends Handler {
    /**
     * Longer names are cut from the front and keep their last 23 characters, so a 30-character
     * logger name loses its first 7 and a dotted name keeps its most specific part.
     */
    private static final int MAX_TAG_LENGTH = 23;

    public AndroidLoggingHandler() {
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String tag = record.getLoggerName();
        if (tag.length() > MAX_TAG_LENGTH) tag = tag.substring(tag.length() - MAX_TAG_LENGTH);
        String message = record.getMessage();
        if (record.getThrown() != null) {
            message += '\n' + Log.getStackTraceString(record.getThrown());
        }
        Log.println(getPriority(record.getLevel()), tag, message);
    }

    private static int getPriority(Level level) {
        int levelValue = level.intValue();
        // Buckets compare intValue, so a level between thresholds falls to the lower bucket:
        // CONFIG (700) and FINE (500) become DEBUG, and a custom 850 stays under WARNING (900) and
        // logs as INFO.
        if (levelValue >= Level.SEVERE.intValue()) return Log.ERROR;
        if (levelValue >= Level.WARNING.intValue()) return Log.WARN;
        if (levelValue >= Level.INFO.intValue()) return Log.INFO;
        return Log.DEBUG;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
