/*
 * Checks TimeHelper's timestamp formatting with its default and custom patterns, its elapsed-time
 * strings, and its midnight, time-of-day and date-shift arithmetic. All expected values assume
 * UTC.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velledex.utilities.exceptions.InvalidInputException;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimeHelperTest {
    @BeforeClass
    public static void setUp() {
        // This sets the process-wide default zone, so the epoch and date values below do not
        // depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void formatsTimestampsWithTheDefaultOrAGivenPattern() throws Exception {
        // The default pattern shows day-month-year, with midnight as hour 24 and milliseconds
        // after a comma.
        assertEquals("01-01-1970 24:00:00,000", TimeHelper.formatMillis(0));
        assertEquals("1970-01-02", TimeHelper.formatMillis(86400000L, "yyyy-MM-dd"));
        // An empty pattern falls back to the default pattern.
        assertEquals("01-01-1970 24:00:01,500", TimeHelper.formatMillis(1500, ""));
        // A pattern the formatter rejects yields null here, while the checked variant throws
        // instead.
        assertNull(TimeHelper.formatMillis(0, "qqq"));
        try {
            TimeHelper.formatMillisChecked(0, "qqq");
            throw new AssertionError("a bad pattern was accepted");
        } catch (InvalidInputException expected) {
            // the formatter refused it
        }
    }

    @Test
    public void formatsElapsedTime() {
        // 3723400 ms is 1 h 2 min 3 s. The remaining 400 ms are dropped.
        assertEquals("01:02:03", TimeHelper.elapsedToTime(3723400));
        // With false, fields are not zero-padded: 62000 ms is 1 min 2 s.
        assertEquals("1:2", TimeHelper.elapsedToTime(62000, false));
        // 5250 ms shows seconds with one decimal place, so the final 50 ms are cut.
        assertEquals("00:05.2", TimeHelper.elapsedToTime(5250, true, true));
        // Units with a zero value are omitted, as in 2m. Under a minute, seconds keep one decimal
        // place.
        assertEquals("1m30s", TimeHelper.elapsedToUnits(90000));
        assertEquals("2m", TimeHelper.elapsedToUnits(120000));
        assertEquals("5.2s", TimeHelper.elapsedToUnits(5250));
        assertEquals("0.4s", TimeHelper.elapsedToUnits(400));
    }

    @Test
    public void findsMidnightTimeOfDayAndShiftedDates() throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long noonish = date.parse("2026-12-17 13:45").getTime();
        assertEquals(date.parse("2026-12-17 00:00").getTime(), TimeHelper.normalizeTimestamp(noonish));
        // Milliseconds since midnight: (13 × 60 + 45) × 60000 = 49,500,000.
        assertEquals((13 * 60 + 45) * 60000L, TimeHelper.timeOfDayFromTimestamp(noonish));
        // From 2027-01-31 13:45 with arguments 1, 3, 8, 30, the expected result is 2027-03-03
        // 08:30.
        assertEquals(date.parse("2027-03-03 08:30").getTime(),
                TimeHelper.getTimeInMillis(date.parse("2027-01-31 13:45"), 1, null, 3, 8, 30, null, null));
    }
}
