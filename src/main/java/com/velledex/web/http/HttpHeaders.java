package com.velledex.web.http;

import org.apache.commons.io.LineIterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Container for HTTP headers.
 * <p/>
 * <p/>
 * <em><b>Note: </b> See <i>http://www.ietf.org/rfc/rfc2616.txt</i>.</em>
 */
public class HttpHeaders implements Cloneable, Serializable
{
	public static final String				ACCESS_CONTROL_ALLOW_ORIGIN_HEADER	= "Access-Control-Allow-Origin";

	/** Constant for HTTP's headers end of line delimiter. */
	public static final String				EOL									= "\r\n";

	/** For serialization. */
	private static final long				serialVersionUID					= 4848551173704131919L;

	/** The character set to be used by default. */
	public static final Charset DEFAULT_CHARSET = Charset.forName("US-ASCII");

	/**
	 * Current number of raw chars from original input. This is updated as
	 * headers are parsed and includes the terminal EOL.
	 */
	private int	rawLength;

	/**
	 * Properties as List<String>. The position in the array is the type.
	 */
	private Object[]			_headerArray;

	/**
	 * Properties as List<String>. All types that are not in _headerArray are.
	 */
	private Map<String, List<String>>	_headerMap;

	/**
	 * Construct an empty instance.
	 */
	public HttpHeaders()
	{
		// Sized by the number of HttpHeaderType enums
		_headerArray = new Object[HttpHeaderType.values().length];
		// Known header types live in _headerArray, indexed by enum ordinal. Every other name goes
		// to this map under its lower-case name.
		_headerMap = new HashMap<String, List<String>>();
	}

	/**
	 * Construct an instance from an existing LineIterator. The iterator must
	 * already be positioned at the first header line.
	 *
	 * @param itr
	 *            The LineIterator
	 * @throws java.text.ParseException
	 *             if there is an invalid input header
	 */
	public HttpHeaders(LineIterator itr) throws ParseException
	{
		this();

		// Stops at the first blank line, leaving the iterator just past it. Lines after that are
		// not read.
		while (itr.hasNext())
		{
			// Note that addHeader expects the lines to have EOLs in them.
			if (!addHeader(itr.nextLine() + EOL))
			{
				break;
			}
		}
	}

	/**
	 * Construct an instance by loading the headers from an existing input
	 * stream. The stream must already be positioned at the first header line.
	 *
	 * @param is
	 *            The InputStream from which to get headers
	 * @param charset
	 *            The Charset from which to interpret the InputStream
	 * @throws java.io.IOException
	 *             if there is a problem reading the input stream
	 * @throws java.text.ParseException
	 *             if there is an invalid input header
	 */
	public HttpHeaders(InputStream is, Charset charset) throws IOException, ParseException
	{
		this();

		while (true)
		{
			// Lines go to addHeader as read, so readRawLine must keep their EOL. A null result or
			// a blank line ends the loop.
			byte[] lineBytes = HttpUtils.readRawLine(is);
			if (lineBytes == null)
			{
				// end of stream
				break;
			}

			if (!addHeader(new String(lineBytes, charset)))
			{
				break;
			}
		}
	}

	/**
	 * Construct an instance from a single String.
	 *
	 * @param all
	 *            the raw header lines from the input
	 * @throws java.text.ParseException
	 *             if there is an invalid input header
	 */
	public HttpHeaders(String all) throws ParseException
	{
		this();

		addHeaders(all);
	}

	/**
	 * Construct an instance from an existing Map of key value pairs.
	 *
	 * @param headerMap
	 *            The Map of key value pairs to initialize this class
	 */
	public HttpHeaders(Map<String, List<String>> headerMap)
	{
		// The caller's map becomes the live store, so later changes show on both sides. Lookups
		// lower-case names, so its keys must be lower case to be found.
		this();

		// Assign the headerMap after the empty constructor is called since they
		// overwrite it
		_headerMap = headerMap;
	}

	/**
	 * Construct an instance from a String array with elements that are lines
	 * (with no EOLs at their end).
	 *
	 * @param lines
	 *            the raw lines from the input
	 * @throws java.text.ParseException
	 *             if there is an invalid input header
	 */
	public HttpHeaders(String[] lines) throws ParseException
	{
		this();

		addHeaders(lines);
	}

	/**
	 * Construct an instance from a single String.
	 *
	 * @param all
	 *            the raw header lines from the input
	 * @param charset
	 *            The character set of all. This variable does not do anything
	 *            since all is already text, but is here to maintain a uniform
	 *            API with HttpMessage
	 * @throws java.text.ParseException
	 *             if there is an invalid header
	 */
	public HttpHeaders(String all, Charset charset) throws ParseException
	{
		this(all);
	}

	/**
	 * Add a single header line.
	 *
	 * @param line
	 *            the line to add -- must have an EOL at the end
	 * @return true if the line was appended, false if it was recognized as a
	 *         blank line that terminates a MIME header
	 * @throws java.text.ParseException
	 *             if the header is present but in the wrong format
	 */
	public boolean addHeader(String line) throws ParseException
	{
		// parseHeader returns -1 only at the terminal blank line, and a positive offset for every
		// parsed line.
		return parseHeader(line, 0) > 0;
	}

	/**
	 * Add headers represented as a line array to this HttpHeaders.
	 *
	 * @param lines
	 *            the raw lines from the input (an EOL is appended where missing)
	 * @throws java.text.ParseException
	 *             if the header is present but in the wrong format
	 */
	public void addHeaders(String[] lines) throws ParseException
	{
		// A blank entry does not stop this loop; later lines are still parsed.
		for (String line : lines)
		{
			// Note that addHeader expects the lines to have EOLs in them.
			if (!line.endsWith(EOL))
			{
				line += EOL;
			}

			addHeader(line);
		}
	}

	/**
	 * Add headers represented as a single String to this HttpHeaders.
	 *
	 * @param headers
	 *            the raw header lines from the input
	 * @throws java.text.ParseException
	 *             if the header is present but in the wrong format
	 */
	public void addHeaders(String headers) throws ParseException
	{
		int offset = 0;
		int length = headers.length();
		// Ends at the end of the string, or when parseHeader returns -1 at a blank line. Text
		// after that blank line is ignored.
		while (offset < length && offset >= 0)
		{
			offset = parseHeader(headers, offset);
		}
	}

	/**
	 * Add headers read from an input stream.
	 *
	 * @param is
	 *            The InputStream from which to get headers.
	 * @param charset
	 *            The Charset from which to interpret the InputStream.
	 * @param buffer
	 *            The ByteArrayOutputStream to use when buffering the incoming
	 *            data
	 * @return true if all headers were received, indicated by a final line with
	 *         only EOL characters from the headers; false otherwise
	 * @throws java.io.IOException
	 *             if there is a problem reading the input stream
	 * @throws java.text.ParseException
	 *             if the header is present but in the wrong format
	 */
	public boolean addHeadersIncremental(InputStream is, Charset charset, ByteArrayOutputStream buffer) throws ParseException,
		IOException
	{
		// Result; stays null while header lines are still being read.
		Boolean b = null;

		// Reads byte by byte so nothing past the blank line is consumed from the stream. On end of
		// stream the partial line stays in buffer, so a later call with the same buffer resumes
		// it.
		while (true)
		{
			int literal = is.read();

			// If the end of the stream was found
			if (literal < 0)
			{
				b = false;
				break;
			}

			// buffer the next byte
			buffer.write(literal);

			// If the end of a line was found
			if (literal == '\n')
			{
				// The buffer is decoded once per line and holds only the current line, since it is
				// reset after each parsed one.
				if (addHeader(new String(buffer.toByteArray(), charset)))
				{
					// Headers were found
					buffer.reset();
				}
				else
				{
					// If there were only EOL characters, the headers are
					// complete
					b = (buffer.size() == EOL.length());
					// The blank line's bytes stay in buffer. b is true only when they are exactly
					// CRLF.
					break;
				}
			}
		}

		// b is set on both exits, so unboxing never sees null.
		return b;
	}

	/**
	 * Add a named property. Note that if name is a standard HTTP property,
	 * value must be in a format appropriate for that property or it will not be
	 * be retrieved properly by getValues(String).
	 *
	 * @param type
	 *            property type
	 * @param value
	 *            property value
	 */
	public void addValue(HttpHeaderType type, String value)
	{
		// Appends to the live list when present; otherwise a new list is stored first.
		List<String> list = getValues(type);
		if (list == null)
		{
			list = new LinkedList<String>();
			setValues(type, list);
		}
		list.add(value);
	}

	/**
	 * Add a named property. Note that if name is a standard HTTP property,
	 * value must be in a format appropriate for that property or it will not be
	 * be retrieved properly by getValues(String).
	 *
	 * @param name
	 *            property name
	 * @param value
	 *            property value
	 */
	public void addValue(String name, String value)
	{
		// Lower-cased with the default locale. Known names land in _headerArray, others in
		// _headerMap.
		addValueNormalized(name.toLowerCase(), value);
	}

	@Override
	public Object clone()
	{
		// The same copy as cloneHttpHeaders()
		return cloneHttpHeaders();
	}

	/**
	 * Creates and returns a copy of this object.
	 *
	 * @return a clone of this instance.
	 */
	public HttpHeaders cloneHttpHeaders()
	{
		try
		{
			// The copy gets its own array, map and value lists, so changing it leaves this instance
			// as it is.
			HttpHeaders copy = (HttpHeaders) super.clone();
			copy._headerArray = _headerArray.clone();
			for (int i = 0; i < _headerArray.length; i++)
				if (_headerArray[i] != null) copy._headerArray[i] = new LinkedList<String>((List<String>) _headerArray[i]);
			copy._headerMap = new HashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> entry : _headerMap.entrySet())
				copy._headerMap.put(entry.getKey(), new LinkedList<String>(entry.getValue()));
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new UnsupportedOperationException("Base class is not cloneable", e);
		}
	}

	/**
	 * Get count of properties.
	 *
	 * @return the number of headers
	 */
	public int getCount()
	{
		// Counts header names, not values. A name with an empty list still counts.
		int count = 0;

		HttpHeaderType[] httpHeaderTypes = HttpHeaderType.values();
		for (HttpHeaderType httpHeaderType : httpHeaderTypes)
		{
			if (_headerArray[httpHeaderType.ordinal()] != null)
			{
				count += 1;
			}
		}

		count += _headerMap.size();
		return count;
	}

	/**
	 * Create a mapping of header keys to single header value lines. May be used
	 * together with a key from HttpHeaderType.
	 * <p/>
	 * This returns a <b>snapshot</b> of the headers in this instance. It
	 * doesn't maintain a live link to header changes.
	 *
	 * @return the header list
	 */
	public Map<String, String> getHeadersMap()
	{
		Map<String, String> headers = new HashMap<String, String>();

		for (HttpHeaderType httpHeaderType : HttpHeaderType.values())
		{
			List<String> list = getValues(httpHeaderType);

			// Empty lists are skipped here for known types, but _headerMap entries below are
			// copied even when empty.
			if (list != null && list.size() != 0)
			{
				// the name of the header (not the normalized key) is used as
				// map key
				headers.put(httpHeaderType.toString(), buildHeaderValueString(new StringBuilder(), list).toString());
			}
		}

		for (Map.Entry<String, List<String>> entry : _headerMap.entrySet())
		{
			// Keys from _headerMap are the stored names, lower case when added through this class.
			// Known types use their canonical spelling instead.
			headers.put(entry.getKey(), buildHeaderValueString(new StringBuilder(), entry.getValue()).toString());
		}

		return headers;
	}

	/**
	 * Get a header line for a known type as used by getHeadersMap().
	 *
	 * @param type
	 *            the HTTP header type
	 * @return the header line or null
	 */
	public String getHeaderLine(HttpHeaderType type)
	{
		List<String> list = getValues(type);

		if (list == null)
		{
			return null;
		}

		// An empty list yields a line with no value, "Name: " followed by EOL.
		return buildHeaderString(new StringBuilder(), type.toString(), list).toString();
	}

	/**
	 * Get a header line for a header name.
	 *
	 * @param name
	 *            the name of the header
	 * @return the header line or null
	 */
	public String getHeaderLine(String name)
	{
		List<String> list = getValues(name);

		if (list == null)
		{
			return null;
		}

		return buildHeaderString(new StringBuilder(), name, list).toString();
	}

	/**
	 * Get the first value of the named property as an unencoded String.
	 *
	 * @param type
	 *            The property name not including the ':'.
	 * @return the property value or null
	 */
	public String getValue(HttpHeaderType type)
	{
		return getValue(type, 0);
	}

	/**
	 * Get a particular value of the named property as an unencoded String.
	 *
	 * @param type
	 *            the HTTP header type.
	 * @param index
	 *            index of value.
	 * @return the property value or null
	 */
	public String getValue(HttpHeaderType type, int index)
	{
		List<String> valueList = getValues(type);

		// index must be non-negative; an index past the end gives null.
		if (valueList == null || index >= valueList.size())
		{
			return null;
		}

		return valueList.get(index);
	}

	/**
	 * Get the first value of the named property as an unencoded String.
	 *
	 * @param name
	 *            The property name not including the ':'.
	 * @return the property value or null
	 */
	public String getValue(String name)
	{
		return getValue(name, 0);
	}

	/**
	 * Get a particular value of the named property as an unencoded String.
	 *
	 * @param name
	 *            property name not including the ':'
	 * @param index
	 *            index of value
	 * @return the property value or null
	 */
	public String getValue(String name, int index)
	{
		List<String> list = getValues(name);

		if (list == null || index >= list.size())
		{
			return null;
		}

		return list.get(index);
	}

	/**
	 * Get the value(s) of the named property. Note that the values for a
	 * standard HTTP property (that is populated by parsing the HTTP headers) is
	 * the appropriate type, but if a property is added (and corresponds to a
	 * standard HTTP property), the value must be in the correct format (e.g.,
	 * for accepted language, it would be a valid locale).
	 *
	 * @param type
	 *            The HTTP header type
	 * @return a list of strings that contain the values of the header (NULL = no
	 *         matches). List is live (i.e., changes will be reflected in
	 *         getHeadersMap).
	 */
	public List<String> getValues(HttpHeaderType type)
	{
		// Unchecked cast: every slot holds a List<String> or null, since only setValues and remove
		// write to the array.
		return (List<String>) _headerArray[type.ordinal()];
	}

	/**
	 * Get the value(s) of the named property. Note that the values for a
	 * standard HTTP property (that is populated by parsing the HTTP headers) is
	 * the appropriate type, but if a property is added (and corresponds to a
	 * standard HTTP property), the value must be in the correct format (e.g.,
	 * for accepted language, it would be a valid locale).
	 *
	 * @param name
	 *            The name of the header
	 * @return a list of strings that contain the values of the header (NULL = no
	 *         matches). List is live (i.e., changes will be reflected in
	 *         getHeadersMap).
	 */
	public List<String> getValues(String name)
	{
		// Looked up lower-cased; see getValuesNormalized for the order in which the two stores are
		// searched.
		return getValuesNormalized(name.toLowerCase());
	}

	/**
	 * Gets a list of sub values of a give header, like in content-type:
	 * text/html; charset=utf-8;, where charset is a sub value.
	 *
	 * @param type
	 *            the header type
	 * @param keyName
	 *            the name of the sub field to look for, like charset in
	 *            content-type: text/html; charset=utf-8;
	 * @return a list of sub header values, never null, may however be empty
	 */
	public List<String> getSubValues(HttpHeaderType type, String keyName)
	{
		List<String> hits = new LinkedList<String>();
		// keyName is put into the regex unquoted, so its metacharacters take effect. The \b stops
		// a match inside a longer name such as "xcharset=".
		Pattern pattern = Pattern.compile("(?i)\\b" + keyName + "=([^;\\s]*)");
		List<String> list = getValues(type);

		if (list == null)
		{
			// There is no such header
			return hits;
		}

		for (String line : list)
		{
			Matcher m = pattern.matcher(line);
			// Only the first match per value counts. For example, "text/html; charset=utf-8"
			// yields "utf-8", while an empty value such as "charset=;" adds nothing.
			if (m.find())
			{
				for (int i = 1; i <= m.groupCount(); i++)
				{
					String value = m.group(i);
					if ((value != null) && (value.length() > 0))
					{
						hits.add(value);
					}
				}
			}
		}
		return hits;
	}

	/**
	 * Set the value of the named property as an unencoded String.
	 *
	 * @param type
	 *            The HTTP header type
	 * @param value
	 *            of the property to set.
	 */
	public void setValue(HttpHeaderType type, String value)
	{
		// A null value leaves any existing values untouched rather than removing them.
		if (value == null)
		{
			return;
		}
		List<String> list = new LinkedList<String>();
		list.add(value);

		setValues(type, list);
	}

	/**
	 * Set the value of the named property as an unencoded String.
	 *
	 * @param name
	 *            The property name not including the ':'.
	 * @param value
	 *            of the property to set.
	 */
	public void setValue(String name, String value)
	{
		if (value == null)
		{
			return;
		}
		List<String> list = new LinkedList<String>();
		list.add(value);

		setValues(name, list);
	}

	public void setValues(String name, List<String> values)
	{
		// Known names go to _headerArray, so through this method a type never gets entries in both
		// stores.
		HttpHeaderType type = HttpHeaderType.getType(name.toLowerCase());

		if (type != null)
		{
			setValues(type, values);
		}
		else
		{
			_headerMap.put(name.toLowerCase(), values);
		}
	}

	/**
	 * For internal use. Same functionality as setValue but uses List directly.
	 * Existing list is replaced/removed. Added for performance.
	 *
	 * @param type
	 *            header name not including the ':'
	 * @param values
	 *            header values as a list of Strings
	 */
	public void setValues(HttpHeaderType type, List<String> values)
	{
		// The list is stored as given, not copied, and replaces any earlier one. Passing null
		// clears the slot.
		_headerArray[type.ordinal()] = values;
	}

	/**
	 * Remove a property.
	 *
	 * @param type
	 *            the HTTP header type
	 */
	public void remove(HttpHeaderType type)
	{
		_headerArray[type.ordinal()] = null;
	}

	/**
	 * Remove a property.
	 *
	 * @param name
	 *            The name of the property not including the ':'
	 */
	public void remove(String name)
	{
		remove(name, true);
	}

	/**
	 * Remove a property.
	 *
	 * @param name
	 *            The name of the property not including the ':'
	 * @param normalize
	 *            Flag to indicate whether to normalize the name or assume the
	 *            name is normalized by the caller
	 */
	public void remove(String name, boolean normalize)
	{
		if (normalize)
		{
			name = name.toLowerCase();
		}

		// With normalize false the caller must pass lower case, or both getType and the map lookup
		// miss.
		HttpHeaderType type = HttpHeaderType.getType(name);
		if (type != null)
		{
			remove(type);
		}
		else
		{
			_headerMap.remove(name);
		}
	}

	/**
	 * Remove all entries that start with a given prefix.
	 *
	 * @param prefix
	 *            The value to match on
	 * @param isLower
	 *            Flag to indicate whether the prefix is to be converted to
	 *            lower case
	 */
	public void removeStartsWith(String prefix, boolean isLower)
	{
		if (isLower)
		{
			// Known types are compared by lower-case name, so with isLower false a prefix
			// containing capitals never matches them.
			prefix = prefix.toLowerCase(Locale.ENGLISH);
		}

		for (HttpHeaderType httpHeaderType : HttpHeaderType.values())
		{
			if (httpHeaderType.getNameNormalized().startsWith(prefix))
			{
				remove(httpHeaderType);
			}
		}

		// Removal goes through the iterator, which the map allows during iteration.
		for (Iterator<String> iter = _headerMap.keySet().iterator(); iter.hasNext();)
		{
			String header = iter.next();
			if (header.startsWith(prefix))
			{
				iter.remove();
			}
		}
	}

	/**
	 * Remove all entries that contain a given string.
	 *
	 * @param substring
	 *            the substring
	 */
	public void removeContains(String substring)
	{
		// Uses the default locale, unlike removeStartsWith, which uses Locale.ENGLISH.
		String pattern = substring.toLowerCase();
		for (HttpHeaderType httpHeaderType : HttpHeaderType.values())
		{
			if (httpHeaderType.getNameNormalized().contains(pattern))
			{
				remove(httpHeaderType);
			}
		}

		for (Iterator<String> iter = _headerMap.keySet().iterator(); iter.hasNext();)
		{
			String header = iter.next();
			if (header.contains(pattern))
			{
				iter.remove();
			}
		}
	}

	public void removeMatch(String regex)
	{
		// Case-insensitive, and the pattern must match the whole name, not just a part of it.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		for (HttpHeaderType httpHeaderType : HttpHeaderType.values())
		{
			if (pattern.matcher(httpHeaderType.getNameNormalized()).matches())
			{
				remove(httpHeaderType);
			}
		}

		for (Iterator<String> iter = _headerMap.keySet().iterator(); iter.hasNext();)
		{
			String header = iter.next();
			if (pattern.matcher(header.toString()).matches())
			{
				iter.remove();
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		// Known types come first in enum order, then other headers in HashMap order. Each value
		// gets its own line, and no terminal blank line is added.
		for (HttpHeaderType headerType : HttpHeaderType.values())
		{
			List<String> list = getValues(headerType);

			if (list != null && list.size() != 0)
			{
				buildHeaderString(builder, headerType.toString(), list);
			}
		}

		for (Map.Entry<String, List<String>> entry : _headerMap.entrySet())
		{
			buildHeaderString(builder, entry.getKey(), entry.getValue());
		}

		return builder.toString();
	}

	/**
	 * Get the values of a header whose name is already normalized (lower
	 * case).
	 *
	 * @param name
	 *            normalized property name
	 * @return the list of values or null
	 */
	protected List<String> getValuesNormalized(String name)
	{
		// _headerMap is checked first, so an entry put there under a known name, for example
		// through the map constructor, wins over the typed slot.
		List<String> values = _headerMap.get(name);
		if (values != null)
		{
			return values;
		}

		HttpHeaderType headerType = HttpHeaderType.getType(name);

		if (headerType != null)
		{
			return getValues(headerType);
		}

		return null;
	}

	/**
	 * Add a named property. Note tha tif name is a standard HTTP property,
	 * value must be in a format appropriate for that property or it will not be
	 * be retrieved properly by getValues(String). Version without name
	 * normalization for performance.
	 *
	 * @param name
	 *            the name of the header
	 * @param value
	 *            the value of the header
	 */
	protected void addValueNormalized(String name, String value)
	{
		List<String> list = getValuesNormalized(name);
		if (list == null)
		{
			list = new LinkedList<String>();
			// setValues lower-cases the name again and picks the store, so a known name lands in
			// _headerArray.
			setValues(name, list);
		}
		list.add(value);
	}

	/**
	 * Build a single header string from a list of values.
	 *
	 * @param builder
	 *            Existing StringBuilder to append to
	 * @param name
	 *            the name of the header
	 * @param values
	 *            a list of values
	 * @return the header string
	 */
	protected StringBuilder buildHeaderString(StringBuilder builder, String name, List<String> values)
	{
		return buildHeaderString(builder, name, values, false);
	}

	/**
	 * Build a single header string from a list of values.
	 *
	 * @param builder
	 *            Existing StringBuilder to append to
	 * @param name
	 *            the name of the header
	 * @param values
	 *            a list of values
	 * @param allowListInOneHeaderLine
	 *            flag controlling whether the values are joined in one single
	 *            header line "foo: bar, baz, snafu"
	 * @return the header string
	 */
	protected StringBuilder buildHeaderString(StringBuilder builder, String name, List<String> values, boolean allowListInOneHeaderLine)
	{
		// For example, name X with values a and b gives two lines, "X: a" and "X: b", each ending
		// in EOL. When joined, the result is one line, "X: a, b".
		builder.append(name);
		builder.append(": ");

		Iterator<String> itr = values.iterator();
		while (itr.hasNext())
		{
			builder.append(itr.next());

			if (itr.hasNext())
			{
				if (allowListInOneHeaderLine)
				{
					builder.append(", ");
				}
				else
				{
					builder.append(EOL);
					builder.append(name);
					builder.append(": ");
				}
			}
		}
		builder.append(EOL);

		return builder;
	}

	/**
	 * Build a single header string from a list of values.
	 *
	 * @param builder
	 *            Existing StringBuilder to append to
	 * @param values
	 *            a list of values
	 * @return the header Value string
	 */
	protected StringBuilder buildHeaderValueString(StringBuilder builder, List<String> values)
	{
		Iterator<String> itr = values.iterator();
		while (itr.hasNext())
		{
			builder.append(itr.next());

			if (itr.hasNext())
			{
				builder.append(", ");
			}
		}

		return builder;
	}

	/**
	 * Parse a single header line.
	 *
	 * @param header
	 *            the header
	 * @param i
	 *            start offset
	 * @return next position to be searched, or -1 at the terminal blank line
	 * @throws java.text.ParseException
	 *             if the header is present but in the wrong format
	 */
	protected int parseHeader(String header, int i) throws ParseException
	{
		// First line must have colon (RFC 2616)
		int colonIndex = header.indexOf(":", i);
		// Not a header line when there is no colon, when the name would be empty, or when the
		// first colon lies past this line's EOL. A missing EOL makes indexOf return -1, so even a
		// line with a colon lands here.
		if (colonIndex == -1 || colonIndex <= i || colonIndex > header.indexOf(EOL, i))
		{
			// Only an EOL right at i counts as the end of the header block.
			if (header.regionMatches(false, i, EOL, 0, EOL.length()))
			{
				// Terminal blank line
				rawLength += EOL.length();
				return -1;
			}
			throw new ParseException("No colon delimiter found: " + header, i);
		}

		// count the raw bytes (maybe translates to chars later)
		int numRawBytes = 0;

		// add the chars until the colon
		numRawBytes += colonIndex - i;

		// create name without LWS
		String name = header.substring(i, colonIndex).trim();

		// Point after colon
		i = colonIndex + 1;

		// Accumulate the entire value according to RFC2616
		int eolIndex = header.indexOf(EOL, i);
		if (eolIndex == -1 || eolIndex < i)
		{
			throw new ParseException("EOL not found: " + header, i);
		}

		// add the chars until the first EOL
		numRawBytes += eolIndex - i;

		// count the EOL bytes
		numRawBytes += EOL.length();

		// count the colon
		numRawBytes++;

		// An empty value, as in "X-Foo:" followed by EOL, adds no value at all, though its bytes
		// are still counted.
		if (eolIndex > i)
		{
			// skip leading blanks of the value
			while (header.charAt(i) == ' ')
			{
				// Cannot run past the value, since the CR of the EOL stops the loop.
				i += 1;
			}

			addValue(name, header.substring(i, eolIndex).trim());
		}

		// Worked count for "Host: a" plus EOL at i = 0: 4 chars up to the colon, 2 chars from the
		// colon to the EOL, 2 for the EOL and 1 for the colon. That gives 9, the full line length.
		rawLength += numRawBytes;

		// Point after EOL
		i = eolIndex + EOL.length();

		// Offset of the next line. It is always above zero, which addHeader relies on.
		return i;
	}

	/**
	 * @return the rawLength
	 */
	public int getRawLength()
	{
		return rawLength;
	}

	/**
	 * Enumeration type of HTTP header tags.
	 */
	public enum HttpHeaderType
	{
		/**
		 * Ordinals index _headerArray, also in serialized instances, so reordering or inserting
		 * constants moves stored lists to other types.
		 */
		HOST("Host"), SERVER("Server"), DATE("Date"), REFERER("Referer"), CACHE_CONTROL(
			"Cache-Control"), MOBO_MAXAGE("X-mobo-maxage"), // internal
		CONTENT_TYPE("Content-Type"), CONTENT_ENCODING("Content-Encoding"), CONTENT_LENGTH("Content-Length"), ACCEPT(
			"Accept"), ACCEPT_CHARSET("Accept-Charset"), ACCEPT_ENCODING("Accept-Encoding"), ACCEPT_LANGUAGE(
			"Accept-Language"), ACCEPT_RANGES("Accept-Ranges"), EXPIRES("Expires"), MOBO_EXPIRES(
			"X-mobo-expires"), ETAG("ETag"), LAST_MODIFIED("Last-Modified"), USER_AGENT("User-Agent"), COOKIE(
			"Cookie"), SET_COOKIE("Set-Cookie"), TRANSFER_ENCODING("Transfer-Encoding"), CONNECTION("Connection"), KEEP_ALIVE(
			"Keep-Alive"), PROXY_AUTHENTICATE("Proxy-Authenticate"), PROXY_AUTHORIZATION(
			"Proxy-Authorization"), TE("TE"), TRANSLATE("Translate"), WWW_AUTHENTICATE("WWW-Authenticate"), AUTHORIZATION(
			"Authorization"), X_OFFICE_VERSION("X-Office-Version"), TRAILERS("Trailers"), UPGRADE(
			"Upgrade"), VARY("Vary"), CONTENT_LOCATION("Content-Location"), IF_MODIFIED_SINCE(
			"If-Modified-Since"), IF_NONE_MATCH("If-None-Match"), LOCATION("Location"), CONTENT_DISPOSITION(
			"Content-Disposition"), MOBO_REQUEST_URL("X-mobo-request-url"), X_CONTENT_TYPE_OPTIONS(
			"x-content-type-options"), MOBO_REQUEST_METHOD("X-mobo-request-method"), MOBO_RESPONSE_BODY_LAST_MODIFIED(
			"X-mobo-response-last_modified"), DNT("DNT"), MOBO_FSE_GETDOCUMENT_LOOKUP_KEY(
			"X-mobo-fse-getdoc-lookup-key"), MOBO_FSE_GETDOCUMENT_URL("X-mobo-fse-getdoc-url"), MOBO_CLIENT_VERSION(
			"X-mobo-client-version"), MOBO_HASHCODE("X-mobo-hashcode"), PROXY_CONNECTION(
			"Proxy-Connection"), MOBO_PROXY_VALIDATE("X-mobo-proxy"), MOBO_NO_STORE("X-mobo-no-store"), MOBO_IS_SSL(
			"X-mobo-is-ssl"), MOBO_PROXY_TYPE("X-mobo-proxy-type"), MOBO_PROXY_AUTHORIZATION(
			"X-mobo-proxy-authorization"), ORIGINAL_CONTENT_LENGTH("x-original-content-length"), MOBO_CLIENT_NO_ALIAS(
			"X-mobo-no-alias"), MOBO_CAPTIVE_CHECK("X-mobo-captive-check"), CHROME_PROXY("chrome-proxy"), MOBO_AUTH(
			"X-mobo-auth"), FORWARDED("Forwarded"), MOBO_PROXY_IP("X-mobo-proxy-ip");

		private final String	_name;
		private final String	_nameNormalized;
		private final int		_hashCode;

		private HttpHeaderType(String name)
		{
			_name = name;
			_nameNormalized = name.toLowerCase();
			// Hash of the lower-case name, cached for getType.
			_hashCode = _nameNormalized.hashCode();
		}

		public String getNameNormalized()
		{
			return _nameNormalized;
		}

		/**
		 * Try to parse a normalized name as a property type.
		 *
		 * @param name
		 *            property name string
		 * @return property type or null if unknown
		 */
		public static HttpHeaderType getType(String name)
		{
			// Hash codes are compared first, then the names, so name must be lower case to match
			// its type, for example "content-type" and not "Content-Type".
			int hashCode = name.hashCode();
			for (HttpHeaderType type : HttpHeaderType.values())
			{
				if (hashCode == type._hashCode && name.equals(type._nameNormalized))
				{
					return type;
				}
			}
			return null;
		}

		@Override
		public String toString()
		{
			return _name;
		}
	}
}
