package com.velledex.logger;

import com.velledex.utilities.DebugHelper;

/**
 * Mobolize logger levels, ordered from OFF (0) to ALL (7). Each level can be converted to and from its word
 * (e.g. "WARN") or its int value (e.g. "3").
 */
public enum LogLevel {
  OFF(0), FATAL(1), ERROR(2), WARN(3), INFO(4), DEBUG(5), TRACE(6), ALL(7);

  /**
   * Fallback for null, unknown words, non-numeric strings and ints outside 0 to 7.
   */
  private static final LogLevel DEFAULT = WARN;

  private final int value;
  private final String intString;

  LogLevel(int value) {
    this.value = value;
    this.intString = Integer.toString(value);
  }

  /**
   * A level enables itself and every lower value. For example, WARN.isEnabled(ERROR) is true and
   * WARN.isEnabled(INFO) is false.
   */
  public boolean isEnabled(LogLevel other) {
    return this.value >= other.value;
  }

  /** Try to return a log level to use. If s matches one of the words, return the corresponding LogLevel. Otherwise
   * return the default. */
  public static LogLevel fromString(String s) {
    if (s == null) {
      return DEFAULT;
    }

    try {
      // valueOf needs the exact upper-case name, so "warn" or "3" falls through to DEFAULT.
      return LogLevel.valueOf(s);
    } catch (IllegalArgumentException e) {
      // Flags the input through DebugHelper, then still returns DEFAULT.
      DebugHelper.assertTrue(false, "Expecting the word, not the int");
      return DEFAULT;
    }
  }

  /** Try to return a log level to use. If s is an int, return the corresponding LogLevel.
   * Otherwise return the default. */
  public static LogLevel fromIntString(String s) {
    return fromIntString(s, DEFAULT);
  }

  /** Try to return a log level to use. If s is an int, return the corresponding LogLevel. Otherwise
   * return the supplied def. */
  public static LogLevel fromIntString(String s, LogLevel def) {
    if (s == null) {
      return def;
    }

    try {
      // An int outside 0 to 7 parses without error and comes back from fromInt as DEFAULT, not
      // def.
      return LogLevel.fromInt(Integer.parseInt(s));
    } catch (NumberFormatException e) {
      DebugHelper.assertTrue(false, "Expecting the int, not the word");
      return def;
    }
  }

  /** If s matches one of the words, return the int string of the corresponding LogLevel. Otherwise
   * return the int string of the supplied def. */
  public static String toIntString(String s, LogLevel def) {
    if (s == null) {
      return def.toIntString();
    }

    try {
      // Unlike fromString, an unknown word here is not flagged through DebugHelper.
      return LogLevel.valueOf(s).toIntString();
    } catch (IllegalArgumentException e) {
      return def.toIntString();
    }
  }

  public int toInt() {
    return value;
  }

  public String toIntString() {
    return intString;
  }

  /** If the supplied level is non-null, return its int value. Otherwise return its default's. */
  public static int toInt(LogLevel level) {
    return level == null ? DEFAULT.toInt() : level.toInt();
  }

  /**
   * Values outside 0 to 7 map to DEFAULT (WARN).
   */
  public static LogLevel fromInt(int i) {
    switch (i) {
    case 7:
      return ALL;
    case 6:
      return TRACE;
    case 5:
      return DEBUG;
    case 4:
      return INFO;
    case 3:
      return WARN;
    case 2:
      return ERROR;
    case 1:
      return FATAL;
    case 0:
      return OFF;
    }

    return DEFAULT;
  }
}
