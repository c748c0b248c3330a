package com.velledex.utilities;

import com.velledex.utilities.exceptions.InvalidInputException;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TimeHelper {

    private TimeHelper(){}

    /**
     * The pattern uses "kk", the hour of day from 1 to 24, so a time just after midnight prints as
     * 24 rather than 00.
     */
    private final static String DEFAULT_LONG_FMT = "MM-dd-yyyy kk:mm:ss,SSS";

    /**
     * @param millis
     *            the timestamp to be formatted
     * @return the timestamp formatted with the {@link #DEFAULT_LONG_FMT}
     */
    public static String formatMillis(final long millis) {
        // Returns null rather than throwing when formatting fails.
        return formatMillis(millis, DEFAULT_LONG_FMT);
    }

    /**
     * @param millis
     *            the timestamp to be formatted
     * @param format
     *            the desired pattern
     * @return the timestamp formatted with the provided format
     */
    public static String formatMillis(final long millis, final String format) {
        try {
            return formatMillisChecked(millis, format);
        } catch (final InvalidInputException e) {
            // Any formatting failure, such as an invalid pattern, is turned into null here, so
            // callers of this overload must check for null.
            return null;
        }
    }

    /**
     * @param millis
     *            the timestamp to be formatted
     * @param format
     *            the desired pattern
     * @return the timestamp formatted with the provided format
     */
    public static String formatMillisChecked(final long millis, final String format) throws InvalidInputException {
        try {
            // A null or empty pattern falls back to the default long format.
            final String fmt = (format == null || format.isEmpty()) ? DEFAULT_LONG_FMT : format;
            // A new SimpleDateFormat is built on every call because its instances are not
            // thread-safe. The output uses the JVM default time zone.
            return new SimpleDateFormat(fmt).format(new Date(millis));
        }
        catch (RuntimeException e) {
             // Runtime errors from the formatter, such as IllegalArgumentException for a bad
             // pattern, are rethrown as the checked InvalidInputException.
             throw new InvalidInputException (e);
        }
    }

    private final static String[] DELIMS_ENGLISH = new String[] {"h", "m", "s"};
    private final static String[] DELIMS_COLON = new String[] {":", ":", ""};

    /**
     * @param elapsed Elapsed time in milliseconds
     * @return Formatted time, e.g. 05:59
     */
    public static String elapsedToTime(final long elapsed) {
        return (convertElapsed(elapsed, DELIMS_COLON, true, false));
    }

    /**
     * @param elapsed Elapsed time in milliseconds
     * @param pad If elapsed less than minute, pad out to two digits
     * @return Formatted time, e.g. 05:59
     */
    public static String elapsedToTime(final long elapsed, final boolean pad) {
        return (convertElapsed(elapsed, DELIMS_COLON, pad, false));
    }

     /**
      * @param elapsed Elapsed time in milliseconds
     * @param pad If elapsed less than minute, pad out to two digits
      * @param showTenths if true include tenths in seconds
      * @return Formatted time, e.g. 05:59.9
      */
    public static String elapsedToTime(final long elapsed, final boolean pad, final boolean showTenths) {
        return (convertElapsed(elapsed, DELIMS_COLON, pad, showTenths));
    }

     /**
      * @param elapsed Elapsed time in milliseconds
      * @return Formatted time, e.g. 10m
      */
    public static String elapsedToUnits(final long elapsed) {
        return (convertElapsed(elapsed, DELIMS_ENGLISH, false, false));
    }

    /**
     * Examples: 3,723,400 ms with padding gives "01:02:03". 90,000 ms in units gives "1m30s".
     * 120,000 ms in units gives "2m", because zero seconds are dropped. 5,250 ms in units gives
     * "5.2s".
     */
    private static String convertElapsed(final long elapsed, final String[] delims, final boolean pad, final boolean showTenths) {
        // This builds the pattern "%02d" when padding and "%1d" otherwise.
        final String padFormat = String.format("%%0%dd", ((pad ? 2 : 1)));
        final long seconds = elapsed / 1000;
        final StringBuilder sb = new StringBuilder();
        // hours falls out if none
        final long hours = seconds / 3600;
        if (hours > 0) {
            sb.append(String.format(padFormat, hours));
            sb.append(delims[0]);
        }
        // minutes shown when padded or non-zero
        final long minutes = (seconds % 3600) / 60;
        if (pad || minutes > 0) {
            sb.append(String.format(padFormat, minutes));
            sb.append(delims[1]);
        }
        // seconds shown when padded, non-zero, or less than one second elapsed
        final long secs = seconds % 60;
        // The seconds < 1 check makes sure something is printed for under a second. For example,
        // 400 ms in units gives "0.4s".
        if (pad || secs > 0 || seconds < 1) {
            sb.append(String.format(padFormat, secs));
            // Tenths are truncated, not rounded, so 5,999 ms shows as 5.9. Without padding, tenths
            // appear whenever the total is under a minute.
            if (showTenths || (seconds < 60 && !pad)) {
                sb.append('.');
                final long decSecs = (elapsed % 1000) / 100;
                sb.append(decSecs);
            }
            sb.append(delims[2]);
        }
        return (sb.toString());
    }

    /**
     * @param ts
     *            the epoch timestamp to be normalized
     * @return the epoch timestamp with hour/min/sec/millis zeroed out
     */
    public static long normalizeTimestamp(final long ts) {
        // Midnight is computed in the JVM default time zone.
        final Calendar cal = Calendar.getInstance(); // locale is default system
        cal.setTimeInMillis(ts);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * @param ts
     *            the epoch timestamp to be converted
     * @return the hours/mins/secs/msecs of the timestamp
     */
    public static long timeOfDayFromTimestamp(final long ts) {
        final long daystart = normalizeTimestamp(ts);
        // On a daylight-saving change day, this difference is off from the wall-clock time by the
        // size of the shift.
        return (ts - daystart);
    }

    /**
     * @return the current hours/mins/secs/msecs of the the current timestamp
     */
    public static long getTimeOfDayInMillis() {
        return (timeOfDayFromTimestamp(System.currentTimeMillis()));
    }

    /**
     * A null time means now. Null arguments leave their field as it is, so any time field not
     * passed keeps its current value. Months are added first, then weeks, then days, and only
     * after that are the time fields set. Adding a month to Jan 31 clamps the day to the end of
     * February before the days are added.
     */
    public static long getTimeInMillis(java.util.Date time, Integer months, Integer weeks, Integer days, Integer hourOfDay,
            Integer minute, Integer second, Integer milliseconds) {
        Calendar cal = Calendar.getInstance();

        if (time == null) {
            cal.setTime(new java.util.Date());
        } else {
            cal.setTime(time);
        }

        if (months != null) {
            cal.add(Calendar.MONTH, months);
        }

        if (weeks != null) {
            cal.add(Calendar.WEEK_OF_MONTH, weeks);
        }

        if (days != null) {
            cal.add(Calendar.DAY_OF_MONTH, days);
        }

        if (hourOfDay != null) {
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        }

        if (minute != null) {
            cal.set(Calendar.MINUTE, minute);
        }

        if (second != null) {
            cal.set(Calendar.SECOND, second);
        }

        if (milliseconds != null) {
            cal.set(Calendar.MILLISECOND, milliseconds);
        }

        return cal.getTimeInMillis();
    }
}
