package com.velledex.web.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversion with time. Based on Locale.US Furthermore not thread safe so uses
 * thread local storage.
 */
public class HttpDate extends Date
{
	/** For serialization. */
	private static final long	serialVersionUID	= -6225015518525727903L;
	/** Time format following RFC 1123. */
	private static final String	HTTP_CLIENT_TIME_FORMAT	= "EEE, dd MMM yyyy HH:mm:ss z";
	/** UTC. */
	private static final String	TIMEZONE_GMT			= "GMT";

	/**
	 * Each thread gets its own formatter, since SimpleDateFormat keeps mutable state while parsing
	 * and formatting. Locale.US keeps day and month names in English whatever the default locale
	 * is.
	 */
	private static final ThreadLocal<SimpleDateFormat>	FORMATTER	= new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected synchronized SimpleDateFormat initialValue()
		{
			return new SimpleDateFormat(HTTP_CLIENT_TIME_FORMAT, Locale.US);
		}
	};

	/**
	 * Create new formatter. Formatter instances are not thread save so we use
	 * thread local storage to reuse them.
	 *
	 * @return new formatter with UTC timezone.
	 */
	private static SimpleDateFormat getFormatter()
	{
		SimpleDateFormat format = FORMATTER.get();

		// Set on every call because the instance is reused within the thread and a caller may have
		// changed its zone; formatted output therefore always ends in GMT.
		format.setTimeZone(TimeZone.getTimeZone(TIMEZONE_GMT));

		return format;
	}

	/**
	 * Get system time in ms from String.
	 *
	 * @param date
	 *            string representation of a date in HTTP time format.
	 * @return ms time from the 1970
	 * @throws java.text.ParseException
	 *             if parsing fails
	 */
	public static long getTimeFromHttpDate(String date) throws ParseException
	{
		return getFormatter().parse(date).getTime();
	}

	/**
	 * Convert system time to string.
	 *
	 * @param time
	 *            the time to convert.
	 * @return the String representation of the time.
	 */
	public static String getTimeString(long time)
	{
		return getFormatter().format(time);
	}

	/**
	 * Instantiate Date object out of String representation of the time.
	 *
	 * @param date
	 *            the string representation of the time to convert - must
	 *            fulfill definition string (HTTP_CLIENT_TIME_FORMAT) above.
	 * @throws java.text.ParseException
	 *             if parsing fails
	 */
	public HttpDate(final String date) throws ParseException
	{
		super(getFormatter().parse(date).getTime());
	}

	/**
	 * Instantiate Date object out of system time representation of the time.
	 *
	 * @param time
	 *            the system time representation of the time to convert.
	 */
	public HttpDate(long time)
	{
		super(time);
	}


	/**
	 * Overrides Date.toString so the value prints in the HTTP format instead of the default Date
	 * form.
	 */
	@Override
	public String toString()
	{
		return getFormatter().format(this);
	}
}
