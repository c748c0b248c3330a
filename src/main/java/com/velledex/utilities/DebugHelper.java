package com.velledex.utilities;

import com.velledex.apache.commons.FileUtils;
import com.velledex.logger.LoggerWrapper;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Helper for "DEBUG" behavior. This consolidates all of the use cases
 * where debug mode makes a difference.
 *
 */
public class DebugHelper {
    @SuppressWarnings("WeakerAccess")
    public final static String DEBUGPORT_ENVVAR = "mobo_debugger_port";

    /**
     * Created lazily. It stays null until MoboLogger can supply a logger, and until then assertion
     * failures are not logged.
     */
    private static Logger LOGGER;
    /** Absolute offset of base stack trace call for getCaller. */
    private static final int STACKTRACE_OFFSET_BASE = 3;

    /** Function to take control on a failed assertion. */
    private static SimpleFunctionAPI<Exception,Boolean> assertionCallback;

    /**
     * Mutable through setDebug(). The value read at class load also decides whether
     * CommonTaskScheduler tracks tasks per caller.
     */
    private static boolean isDebug;
    private static final boolean isAdminMode;

    static {
        // The environment variable wins over the system property. Only "true", in any case,
        // enables DEBUG.
        String isDebugStr = System.getenv("DEBUG");
        if (isDebugStr == null) {
            isDebugStr = System.getProperty("DEBUG");
        }
        isDebug = (isDebugStr != null) && isDebugStr.equalsIgnoreCase("true");

        String isAdminModeStr = System.getenv("MOBO_ADMIN");
        if (isAdminModeStr == null) {
            isAdminModeStr = System.getProperty("MOBO_ADMIN");
        }
        isAdminMode = (isAdminModeStr != null) && isAdminModeStr.equalsIgnoreCase("true");
    }

    private DebugHelper() {
    }

    /**
     * Synchronized so concurrent first calls create the logger once. On IllegalStateException
     * LOGGER stays null and the next call retries.
     */
    private synchronized static Logger getLogger() {
        if (LOGGER == null) {
            try {
                LOGGER = MoboLogger.INSTANCE.getLogger(DebugHelper.class.getSimpleName());
            } catch (IllegalStateException e) {
                /* Logging may not be set up yet; try again on the next call. */
                if (isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return LOGGER;
    }

    /**
     * See if current state is debug mode.
     */
    @SuppressWarnings("unused")
    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * Set debug flag.
     *
     * @param flag true, false
     */
    @SuppressWarnings("SameParameterValue")
    public static void setDebug(boolean flag) {
        isDebug = flag;
    }

    /**
     * Assert the condition is <code>true</code>.
     *
     * @param condition What we expect to be true
     * @return The condition (nee arg) (because it makes <code>if</code>s easier)
     */
    public static boolean assertTrue(boolean condition) {
        // Offset 2 assumes exactly one wrapper frame between the asserting code and the
        // four-argument assertTrue.
        return assertTrue(condition,2, "Condition failed");
    }

    public static boolean assertTrue(boolean condition, String msg) {
        return assertTrue(condition, 2, msg);
    }

    /**
     * Assert the condition is <code>true</code>.
     *
     * @param condition What we expect to be true
     * @param msgFmt Message to display or log on failure if condition is <code>false</code>
     * @param args #{format} string replacement values
     * @return The condition (nee arg) (because it makes <code>if</code> easier)
     */
    @SuppressWarnings({ "WeakerAccess", "BooleanMethodIsAlwaysInverted" })
    public static boolean assertTrue(boolean condition, String msgFmt, Object...args) {
        return assertTrue(condition, 2, msgFmt, args);
    }

    public static boolean assertTrue(boolean condition, int stackTraceOffset, String msgFmt, Object...args) {
        if (condition) {
            return true;
        } else {
            String msg = msgFmt;
            // The caller location is appended only when there are no format arguments. With
            // arguments, the formatted message replaces it.
            if (args.length == 0) {
                msg += " at " + getCaller(stackTraceOffset);
            } else {
                msg = LoggerWrapper.formatString(msgFmt, args);
            }
            return failAssertion(msg);
        }
    }

    private static boolean failAssertion(String msg) {
        // Built even when it is not thrown, so the log records the stack trace of the failing
        // assertion.
        AssertionError error = new AssertionError(msg);
        Logger logger = getLogger();
        if (logger != null) {
            // Include full stack trace
            logger.error("ASSERTION", error);
        }
        // In debug mode, throw unless an installed callback handles the failure.
        if (isDebug) {
            // Only in DEBUG. The callback gets a RuntimeException with the same message, and
            // returning true suppresses the throw. Outside DEBUG a failed assertion only logs and
            // returns false.
            if (assertionCallback == null
                || !assertionCallback.func(new RuntimeException(msg)).booleanValue())
            {
                throw error;
            }
        }
        return false;
    }

    /**
     * Assertion that the objects "a" and "b" are equal.
     *
     * @param a first object
     * @param b second object
     * @return True if equal
     * @throws AssertionError if not equal and in debug mode.
     */
    public static boolean assertEquals(Object a, Object b) {
        // a must not be null, or this throws NullPointerException; b may be null.
        boolean equals = a.equals(b);
        if (equals) {
            return equals;
        }
        return failAssertion("Not equal: a=[" + a + "] b=[" + b + "]");
    }

    /**
     * Get the name of the caller. Just include the base class (not
     * package) name, and the function within the class. This is to help
     * with diagnostic loggings. The method and class are shown in the
     * format <code>classname.method</code>.
     *
     * @param offset Additional stack trace entries to dig into. 0 is the call
     *               to getCaller.
     * @return Caller's name
     */
    public static String getCaller(int offset) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int stackOffset = STACKTRACE_OFFSET_BASE + offset;
        // No bounds check: an offset past the stack depth throws ArrayIndexOutOfBoundsException,
        // unlike getCallers. Example: offset 2 reads stack[5].
        StackTraceElement elem = stack[stackOffset];
        StringBuilder result = new StringBuilder();
        result.append(getBaseClassName(elem.getClassName()));
        result.append('.');
        result.append(elem.getMethodName());
        // getLineNumber() is negative when unknown, for example for native frames, and then the
        // line is omitted.
        if (elem.getLineNumber() > 0) {
            result.append(':');
            result.append(elem.getLineNumber());
        }
        return result.toString();
    }

    private static String getBaseClassName(String clsName) {
        String baseName = clsName;
        // "com.velledex.utilities.DebugHelper" becomes "DebugHelper". Nested classes keep the
        // "$", as in "CommonTaskScheduler$JavaDispatchTask".
        int lastDot = clsName.lastIndexOf(".");
        if (lastDot >= 0) {
            baseName = clsName.substring(lastDot + 1);
        }
        return baseName;
    }

    /**
     * See {@link #getCallers(int, int)}
     *
     * @param stackCount Number of stack trace entries.
     * @return List with the caller methods, from the top down
     */
    public static List<String> getCallers(int stackCount) {
        return getCallers(1, stackCount);
    }

    /**
     * Get the contents of the stack trace. Just include the base class (not
     * package) name, and the function within the class. This is to help
     * with diagnostic loggings. The method and class are shown in the
     * format <code>classname.method</code>.
     *
     * @param stackOffset Offset into the stack trace, relative to the caller
     *                    of getCallers().
     * @param stackCount Number of stack trace entries.
     * @return List with the caller methods, from the top down
     */
    @SuppressWarnings("SameParameterValue")
    public static List<String> getCallers(int stackOffset, int stackCount) {
        List<String> result = new LinkedList<>();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int numToDisplay = stackCount;
        int offset = STACKTRACE_OFFSET_BASE + stackOffset;
        // Stops at the bottom of the stack, so the list can be shorter than stackCount.
        while (numToDisplay > 0 && offset < stack.length) {
            StackTraceElement elem = stack[offset];
            result.add(getBaseClassName(elem.getClassName()) + "." + elem.getMethodName());
            --numToDisplay;
            ++offset;
        }
        return result;
    }

    /**
     * Builds a string with the stack traces of all current threads.
     *
     * @return Properly formatted string containing the stack traces.
     */
    public static String getAllStackTraces() {
        Map<Thread,StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Thread,StackTraceElement[]> entry : stackTraces.entrySet()) {
            builder.append("Thread id=");
            builder.append(entry.getKey().getId());
            builder.append(" state=");
            builder.append(entry.getKey().getState());
            builder.append(" name=");
            builder.append(entry.getKey().getName());
            builder.append('\n');
            StackTraceElement[] elements = entry.getValue();
            for (StackTraceElement el : elements) {
                builder.append("  ");
                builder.append(el.toString());
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    @SuppressWarnings("unused")
    public static void dumpStackTraces(String filename) throws IOException {
        String stackTraces = DebugHelper.getAllStackTraces();
        File file = new File(filename);
        FileUtils.writeStringToFile(file, stackTraces);
    }

    /**
     * Function/callback to call in the case of an assertion failure in debug mode.
     * If it returns true, the assertion error is not thrown.
     *
     * @param callback The function to call in case of an assertion.
     */
    @SuppressWarnings("unused")
    public static void setAssertCallback(SimpleFunctionAPI<Exception, Boolean> callback) {
        // Replaces any earlier callback. It is consulted only in DEBUG mode.
        assertionCallback = callback;
    }

}
