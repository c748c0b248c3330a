package com.velledex.utilities;

import com.velledex.utilities.logging.MoboLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * This class deals with verions in the format of X.Y.Z.W such as 1.2.3
 */
public class DottedVersion extends ArrayList<Integer> {

  private static final long serialVersionUID = -8603008314274703629L;
  private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DottedVersion.class.getSimpleName());

  /**
   * Strict form: any non-numeric part throws ParseException.
   */
  public DottedVersion(String version) throws ParseException {
    this(version, true);
  }

  /**
   * This constructor converts the given version to DottedVersion object
   *
   * @param version        target version, it may include non-digits
   * @param failOnBadParts return a parsing error if one or more part numbers are not valid
   * @throws ParseException if one or more part number in the given version is not valid
   */
  public DottedVersion(String version, boolean failOnBadParts) throws ParseException {
    // split drops trailing empty strings, so "1.2." gives [1, 2], while an empty input gives [0].
    String[] parts = version.split("\\.");
    for (int i = 0; i < parts.length; i++) {
      // Empty parts count as zero: "1..3" gives [1, 0, 3].
      if (parts[i].length() == 0) add(0);
      else try {
        int number = Integer.parseInt(parts[i]);
        add(number);
      } catch (NumberFormatException ignore) {
        // The error offset is the part index, not a character position. When not failing, bad
        // parts are dropped and later parts shift left: "1.x.3" gives [1, 3].
        if (failOnBadParts)
          throw new ParseException("Bad version part: " + parts[i], i);
        LOGGER.debug("Ignoring version part {}", parts[i]);
      }
    }
  }

  /**
   * Checks if this version is more recent than the given version
   *
   * @param other version to compare with
   * @return true if this version is more recent than the given version,
   *         false if it is the same or older
   */
  public boolean isNewer(DottedVersion other) {
    try {
      // Compares part by part. When one list runs out, the IndexOutOfBoundsException ends the loop
      // and the longer version wins, so "1.2.0" is newer than "1.2" but not the reverse.
      int maxLen = Math.max(size(), other.size());
      for (int i = 0; i < maxLen; ++i) {
        if (get(i) > other.get(i)) return true;
        else if (get(i) < other.get(i)) return false;
      }
      return false;
    } catch (IndexOutOfBoundsException e) {
      return (size() > other.size());
    }
  }

  @Override
  public String toString() {
    // An empty version prints as "".
    StringBuilder sb = new StringBuilder();
    for (Iterator<Integer> it = iterator(); it.hasNext(); ) {
      sb.append(it.next());
      if (it.hasNext()) sb.append(".");
    }
    return sb.toString();
  }
}
