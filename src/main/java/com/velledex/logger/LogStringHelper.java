package com.velledex.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * String splitting helpers for the logger.
 *
 */
public class LogStringHelper {

  /**
   * <p>
   * An empty immutable <code>String</code> array.
   * </p>
   */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  /**
   * <p>
   * An empty immutable <code>String</code>.
   * </p>
   */
  public static final String EMPTY = "";

  /**
   * <p>
   * Splits the provided text into an array, using a String as the separator. The separator is not included
   * in the returned String array. Adjacent separators are treated as one separator.
   * </p>
   * <p>
   * The separator must be an exact match for a contiguous sequence of characters to find, not a set of
   * characters.
   * </p>
   * <p>
   * A <code>null</code> input String returns <code>null</code>.
   * </p>
   * 
   * <pre>
   * LogStringHelper.splitByWholeSeparator(null, *, -1)               = null
   * LogStringHelper.splitByWholeSeparator(&quot;&quot;, *, -1)                 = []
   * LogStringHelper.splitByWholeSeparator(&quot;ab de fg&quot;, null, -1)     = [&quot;ab&quot;, &quot;de&quot;, &quot;fg&quot;]
   * LogStringHelper.splitByWholeSeparator(&quot;ab   de fg&quot;, null, -1)   = [&quot;ab&quot;, &quot;de&quot;, &quot;fg&quot;]
   * LogStringHelper.splitByWholeSeparator(&quot;ab:cd:ef&quot;, &quot;:&quot;, -1)     = [&quot;ab&quot;, &quot;cd&quot;, &quot;ef&quot;]
   * LogStringHelper.splitByWholeSeparator(&quot;ab-!-cd-!-ef&quot;, &quot;-!-&quot;, -1) = [&quot;ab&quot;, &quot;cd&quot;, &quot;ef&quot;]
   * </pre>
   * 
   * @param str
   *          the String parse, may be null
   * @param separator
   *          the String to use as a separator, may be null
   * @param max
   *          the maximum number of elements to include in the
   * array of return values. A zero or negative value implies no limit.
   * @return an array of parsed Strings, <code>null</code> if null String input
   */
  public static String[] splitByWholeSeparator(String str, String separator, int max) {
    // Adjacent separators collapse into one here because preserveAllTokens is false.
    return splitByWholeSeparatorWorker(str, separator, max, false);
  }

  /**
   * <p>
   * Splits the provided text into an array, using a String as the separator. The separator is not included
   * in the returned String array.
   * </p>
   * <p>
   * The separator must be an exact match for a contiguous sequence of characters to find, not a set of
   * characters.
   * </p>
   * <p>
   * If more than <code>max</code> delimited substrings are found, the last returned string includes all characters
   * after the first
   * <code>max - 1</code>
   * returned strings (including separator characters).
   * </p>
   * <p>
   * A <code>null</code> input String returns <code>null</code>.
   * </p>
   * 
   * <pre>
   * LogStringHelper.splitByWholeSeparator(null, *, -1, *)               = null
   * LogStringHelper.splitByWholeSeparator(&quot;&quot;, *, -1, *)                 = []
   * LogStringHelper.splitByWholeSeparator(&quot;ab de fg&quot;, null, -1, *)     = [&quot;ab&quot;, &quot;de&quot;, &quot;fg&quot;]
   * LogStringHelper.splitByWholeSeparator(&quot;ab   de fg&quot;, null, -1, *)   = [&quot;ab&quot;, &quot;de&quot;, &quot;fg&quot;]
   * LogStringHelper.splitByWholeSeparator(&quot;ab:cd:ef&quot;, &quot;:&quot;, -1, *)     = [&quot;ab&quot;, &quot;cd&quot;, &quot;ef&quot;]
   * LogStringHelper.splitByWholeSeparator(&quot;ab-!-cd-!-ef&quot;, &quot;-!-&quot;, -1, *) = [&quot;ab&quot;, &quot;cd&quot;, &quot;ef&quot;]
   * </pre>
   * 
   * @param str
   *          the String parse, may be null
   * @param separator
   *          the String to use as a separator, may be null
   * @param max
   *          the maximum number of elements to include in the
   * array of return values. A zero or negative value implies no limit.
   * @param preserveAllTokens
   *          if <code>true</code>, adjacent separators are
   * treated as empty token separators; if <code>false</code>, adjacent separators are treated as one separator.
   * @return an array of parsed Strings, <code>null</code> if null String input
   */
  public static String[] splitByWholeSeparator(String str, String separator, int max, boolean preserveAllTokens) {
    return splitByWholeSeparatorWorker(str, separator, max, preserveAllTokens);
  }

  /**
   * <p>
   * Performs the logic for the
   * <code>splitByWholeSeparator</code> methods.
   * </p>
   * 
   * @param str
   *          the String parse, may be <code>null</code>
   * @param separator
   *          String containing the String to be used as a delimiter, <code>null</code> splits on whitespace
   * @param max
   *          the maximum number of elements to include in the
   * array of return values. A zero or negative value implies no limit.
   * @param preserveAllTokens
   *          if <code>true</code>, adjacent separators are
   * treated as empty token separators; if <code>false</code>, adjacent separators are treated as one separator.
   * @return an array of parsed Strings, <code>null</code> if null String was input
   */
  private static String[] splitByWholeSeparatorWorker(String str, String separator, int max, boolean preserveAllTokens) {
    if (str == null) {
      return null;
    }

    int len = str.length();

    if (len == 0) {
      return EMPTY_STRING_ARRAY;
    }

    // indexOf("", start) returns start, so an empty separator would never advance start. Null and
    // empty separators go to the whitespace split instead.
    if (separator == null || EMPTY.equals(separator)) {
      // Split on whitespace.
      return splitWorker(str, null, max, preserveAllTokens);
    }

    int separatorLength = separator.length();

    ArrayList<String> substrings = new ArrayList<String>();
    // Counts tokens emitted so far. It starts at 0 and only grows, so it never equals a max of
    // zero or below, which means no limit.
    int numberOfSubstrings = 0;
    int onContent = 0;
    int start = 0;

    // Each branch below either moves start past a separator or sets onContent to len to end the
    // loop.
    while (onContent < len) {
      onContent = str.indexOf(separator, start);
      if (onContent > -1) {
        if (onContent > start) {
          numberOfSubstrings += 1;

          // Reaching max keeps the rest of the string, separators included. For example, "a:b:c"
          // with max 2 gives ["a", "b:c"].
          if (numberOfSubstrings == max) {
            onContent = len;
            substrings.add(str.substring(start));
          } else {
            substrings.add(str.substring(start, onContent));
            start = onContent + separatorLength;
          }
        } else {
          // A separator sits right at start, which happens with adjacent or leading separators.
          // "ab::cd" gives ["ab", "cd"], or ["ab", "", "cd"] when preserving.
          if (preserveAllTokens) {
            numberOfSubstrings += 1;
            if (numberOfSubstrings == max) {
              onContent = len;
              substrings.add(str.substring(start));
            } else {
              substrings.add(EMPTY);
            }
          }
          start = onContent + separatorLength;
        }
      } else {
        // No separator is left, so the remainder is added even when empty. For example, "ab:"
        // gives ["ab", ""].
        substrings.add(str.substring(start));
        onContent = len;
      }
    }

    // With no tokens, toArray hands back the shared empty array itself; otherwise it allocates a
    // new one.
    return (String[]) substrings.toArray(EMPTY_STRING_ARRAY);
  }

  /**
   * <p>
   * Parses a String with a given set of delimiters. If the number of delimiters plus one exceeds
   * <code>max</code>, then everything after the first
   * <code>max - 1</code>
   * delimiters is returned in the last element of the resulting array. If
   * <code>max</code> is zero or negative, there is no limit to the number of delimiters and tokens in parsed array.
   * </p>
   * 
   * @param str
   *          String to parse, may be null
   * @param separators
   *          String containing the delimiters, null means white space
   * @param max
   *          maximum array length, zero or a negative number means no limit
   * @param preserveAllTokens
   *          if true all empty tokens will be present
   * @return an array of parsed Strings, null only if input string is null
   */
  private static String[] splitWorker(String str, String separators, int max, boolean preserveAllTokens) {
    if (str == null) {
      return null;
    }
    int len = str.length();
    if (len == 0) {
      return EMPTY_STRING_ARRAY;
    }
    List<String> list = new ArrayList<String>();
    // One more than the number of tokens added. sizePlus1++ == max holds exactly while the max-th
    // token is being added.
    int sizePlus1 = 1;
    int i = 0, start = 0;
    boolean match = false;
    boolean lastMatch = false;
    // The only caller passes null separators, so this whitespace branch is the one in use.
    if (separators == null) {
      // Null separator means use whitespace
      while (i < len) {
        if (Character.isWhitespace(str.charAt(i))) {
          // Without preserveAllTokens, separators are skipped until a token has started. Leading
          // and repeated whitespace therefore yield no empty tokens.
          if (match || preserveAllTokens) {
            lastMatch = true;
            // On the max-th token, i jumps to len so the substring takes the rest of the string.
            // lastMatch is cleared so the final add below does not repeat it.
            if (sizePlus1++ == max) {
              i = len;
              lastMatch = false;
            }
            list.add(str.substring(start, i));
            match = false;
          }
          start = ++i;
          continue;
        }
        lastMatch = false;
        match = true;
        i++;
      }
    } else if (separators.length() == 1) {
      // Optimise 1 character case
      char sep = separators.charAt(0);
      // Same logic as the whitespace branch, comparing against a single character.
      while (i < len) {
        if (str.charAt(i) == sep) {
          if (match || preserveAllTokens) {
            lastMatch = true;
            if (sizePlus1++ == max) {
              i = len;
              lastMatch = false;
            }
            list.add(str.substring(start, i));
            match = false;
          }
          start = ++i;
          continue;
        }
        lastMatch = false;
        match = true;
        i++;
      }
    } else {
      // standard case
      while (i < len) {
        // Same logic again, where any character in separators counts as a separator.
        if (separators.indexOf(str.charAt(i)) >= 0) {
          if (match || preserveAllTokens) {
            lastMatch = true;
            if (sizePlus1++ == max) {
              i = len;
              lastMatch = false;
            }
            list.add(str.substring(start, i));
            match = false;
          }
          start = ++i;
          continue;
        }
        lastMatch = false;
        match = true;
        i++;
      }
    }
    // Adds the token still open at the end. When preserving, it instead adds the empty token left
    // after a trailing separator.
    if (match || preserveAllTokens && lastMatch) {
      list.add(str.substring(start, i));
    }
    return (String[]) list.toArray(EMPTY_STRING_ARRAY);
  }

}
