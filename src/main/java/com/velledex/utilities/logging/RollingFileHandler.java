/*
 * A FileHandler that appends to a rotating set of files in the "logs" folder of the directory held
 * in the user-dir system property, keeping 10 files of up to 10 MB each, or 50 MB when DebugHelper
 * reports debug mode. Each record becomes one line of timestamp, process id, level, source class,
 * a thread or method name in parentheses and the formatted message, followed by any stack trace.
 */
package com.velledex.utilities.logging;

import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class RollingFileHandler extends FileHandler
{
    /**
     * FileHandler limits are bytes per file, and MAX_ROLLINGFILES generations are numbered .0 to
     * .9.
     */
    private static final int MAX_ROLLINGFILESIZE = 10 * 1024 * 1024; // 10M
    private static final int MAX_DEBUG_ROLLINGFILESIZE = 50 * 1024 * 1024; // 50M
    private static final int MAX_ROLLINGFILES = 10;
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

    public RollingFileHandler(String fileName) throws IOException
    {
        // The last argument makes the handler append to existing files instead of truncating them.
        super(fileName(fileName), DebugHelper.isDebug() ? MAX_DEBUG_ROLLINGFILESIZE : MAX_ROLLINGFILESIZE, MAX_ROLLINGFILES, true);
        // The formatter field is set once super() returns and before this line runs, so it is not
        // null here.
        setFormatter(formatter);
    }

    private final Formatter formatter = new Formatter()
    {
        // Locale.US keeps the timestamp text the same whatever the default locale.
        private final SimpleDateFormat timeFormatter = new SimpleDateFormat(TIME_FORMAT, Locale.US);

        // Read once when the handler is built.
        private final int pid = Platform.getPid();

        public String format(LogRecord record)
        {
            StringBuilder message = new StringBuilder();
            // Stamps the time of formatting, not the record's own creation time.
            message.append(timeFormatter.format(new Date()));
            message.append(' ').append(pid);
            message.append(' ').append(record.getLevel().getName());
            message.append(' ').append(record.getSourceClassName());
            message.append(" (");
            // If the record came from a thread other than the one formatting it, the source method
            // name is printed; otherwise the current thread's name.
            message.append(record.getThreadID() != Thread.currentThread().getId()
                    ? record.getSourceMethodName()
                    : Thread.currentThread().getName());
            // formatMessage substitutes the record's parameters into its message.
            message.append(") - ").append(formatMessage(record)).append('\n');
            if (record.getThrown() != null)
            {
                StringWriter trace = new StringWriter();
                // The trace is written into a StringWriter so it lands in the same file entry.
                record.getThrown().printStackTrace(new PrintWriter(trace));
                message.append(trace);
            }
            return message.toString();
        }
    };

    public RollingFileHandler() throws IOException
    {
        this(defaultFileName());
    }

    /**
     * The file that this process's default handler writes now: FileHandler appends the
     * generation, and generation 0 is the current one.
     */
    public static File currentFile()
    {
        return new File(fileName(defaultFileName()) + ".0");
    }

    private static String defaultFileName()
    {
        // One file set per process name, such as "mobo-<process>.log".
        return "mobo-" + Platform.getProcessName() + ".log";
    }

    private static String fileName(String fileName)
    {
        // Reads the system property that MoboPaths.setValue writes for USER_DIR at each call, so a
        // later setValue changes where new handlers write.
        return System.getProperty(MoboPaths.USER_DIR_NAME) + File.separator +
                "logs" + File.separator + fileName;
    }
}
