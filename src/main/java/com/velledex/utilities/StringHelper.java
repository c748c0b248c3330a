/*
 * Static string helpers: null checks that treat null as empty, truncation with an ellipsis,
 * formatting of durations and byte counts in decimal or binary units, parsing of labelled byte
 * counts, comma-joined URL-encoded string sets, hex and Base64 dumps of byte ranges, and small
 * conversions. Most methods stand alone. The ones that take a units array expect four labels,
 * smallest first, and pick among them by the same powers of 1000.
 */
package com.velledex.utilities;

import com.velledex.apache.commons.StringUtils;
import com.velledex.web.net.UrlHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class StringHelper {
    public static final String EMPTY = "";
    public static final int ONEGB = 1000_000_000;
    public static final int ONEMB = 1000_000;
    public static final int ONEKB = 1000;
    /**
     * Longest string, suffix included, that formatBytes allows before it drops the decimal.
     */
    public static final int MAX_BYTES_DECIMAL_PLACES = 5;
    public static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
    private static final long UNITS_PER_K_BYTES = 1024L;
    private static final long UNITS_PER_K_SI = 1000L;
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String truncate(final String st, final int max_len) {
        return truncate(st, max_len, true /*add_ellipsis*/);
    }

    /**
     * With the ellipsis the result keeps max_len - 1 characters plus the ellipsis, so it is
     * exactly max_len long: "abcdef" with 4 gives "abc" and an ellipsis. That path needs max_len
     * of at least 1.
     */
    public static String truncate(final String st, final int max_len, boolean add_ellipsis) {
        StringBuilder result = new StringBuilder(Math.min(st.length(), max_len));
        if (st.length() > max_len) {
            if (add_ellipsis) {
                result.append(st, 0, max_len - 1).append("\u2026");
            } else {
                result.append(st, 0, max_len);
            }
        } else {
            result.append(st);
        }
        return result.toString();
    }

    /**
     * Keeps a head, an ellipsis and the last end_length characters, max_len in total: "abcdefghij"
     * with 7 and 3 gives "abc", an ellipsis and "hij". When end_length leaves no room for a head,
     * it cuts at the end like truncate.
     */
    public static String truncateMiddle(final String st, final int max_len, int end_length) {
        StringBuilder result = new StringBuilder(Math.min(st.length(), max_len));
        if (st.length() > max_len) {
            if (max_len - 1 > end_length) {
                result.append(st, 0, max_len - end_length - 1)
                        .append("\u2026")
                        .append(st.substring(st.length() - end_length));
            } else {
                result.append(st, 0, max_len - 1).append("\u2026");
            }
        } else {
            result.append(st);
        }
        return result.toString();
    }

    /**
     * Unlike truncate, the ellipsis comes on top of the max_len characters kept, so "abcdef" with
     * 3 gives an ellipsis and "def", four characters.
     */
    public static String truncateFront(final String st, final int max_len) {
        StringBuilder result = new StringBuilder(Math.min(st.length(), max_len));
        if (st.length() > max_len) {
            result.append("\u2026").append(st, st.length() - max_len, st.length());
        } else {
            result.append(st);
        }
        return result.toString();
    }

    /**
     * Nulls compare as empty strings, so null equals "" and two nulls are equal.
     */
    public static boolean safeStringEquals(String a, String b, boolean ignorecase) {
        return ignorecase ? getSafeString(a).equalsIgnoreCase(getSafeString(b)) :
                getSafeString(a).equals(getSafeString(b));
    }

    public static boolean stringNotEmpty(String s) {
        return !getSafeString(s).isEmpty();
    }

    public static boolean stringIsEmpty(String s) {
        return getSafeString(s).isEmpty();
    }

    /**
     * Input is in milliseconds and the bounds are strict, so exactly 60000 prints as "60.00
     * Seconds" and 90000 as "1.50 Minutes".
     */
    public static String durationToString(long duration) {
        DecimalFormat format = new DecimalFormat("0.00");

        String res;

        if (duration > 3600_000L) {
            res = format.format(duration / (3600.0 * 1000.0)) + " " + "Hours";
        } else if (duration > 60_000L) {
            res = format.format(duration / (60.0 * 1000.0)) + " " + "Minutes";
        } else {
            res = format.format(duration / 1000.0) + " " + "Seconds";
        }
        return res;
    }

    /**
     * Each element is URL-encoded so commas inside values cannot split the joined list. Its '%'
     * signs are escaped first, as the encoder keeps them, so that decoding gives them back. Order
     * follows HashSet iteration and is unspecified.
     */
    public static String encodeStringSet(Set<String> input) {
        // A null set gives an empty string.
        if (input == null) return "";

        Set<String> encodedInput = new HashSet<>(input.size());

        for (String s : input) {
            try {
                encodedInput.add(UrlHelper.encodeUriQuerySegment(s.replace("%", "%25")));
            } catch (UnsupportedEncodingException e) {
                DebugHelper.assertTrue(false);
            }
        }

        return StringUtils.join(encodedInput, ",");
    }

    public static Set<String> decodeStringSet(String data) {
        if (data == null) {
            return new HashSet<>();
        }

        // Duplicates collapse. Splitting "" yields one empty element, so decoding "" gives a set
        // that holds one empty string.
        Set<String> encodedSet = new HashSet<>(Arrays.asList(data.split(",")));
        Set<String> decodedSet = new HashSet<>(encodedSet.size());

        for (String s : encodedSet) {
            try {
                // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                // malformed % escape, which is not caught here.
                decodedSet.add(URLDecoder.decode(s, "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        return decodedSet;
    }

    /**
     * The delimiter is a regular expression for split but a literal for the contains check. A
     * result of fewer than two parts also throws, for example "a," with ",", since split drops the
     * trailing empty part.
     */
    public static String[] split(String str, String delimiter) throws IllegalStateException {
        if (!str.contains(delimiter))
            throw new IllegalStateException("Separator not in string");

        try {
            String result[] = str.split(delimiter);

            if (result.length <= 1)
                throw new IllegalStateException("Split returns 1 or 0 members");

            return str.split(delimiter);
        } catch (PatternSyntaxException e) {
            throw new IllegalStateException("PatternSyntaxException");
        }
    }

    public static double round(double value, int precision) {
        // scale is 10^precision as an int, so round(3.14159, 2) computes Math.round(314.159) / 100
        // = 3.14.
        int scale = (int) Math.pow(10, precision);

        return (double) Math.round(value * scale) / scale;
    }

    /**
     * Picks units[0] below 1000, units[1] below a million, units[2] below a billion and units[3]
     * above; zero and negatives fall to units[1].
     */
    public static String getBytesUnitString(long value, String[] units) {
        if (value > 0) {
            if (value < UNITS_PER_K_SI) {
                return units[0];
            } else if (value < UNITS_PER_K_SI * UNITS_PER_K_SI) {
                return units[1];
            } else if (value < UNITS_PER_K_SI * UNITS_PER_K_SI * UNITS_PER_K_SI) {
                return units[2];
            } else {
                return units[3];
            }
        } else {
            return units[1];
        }
    }

    /**
     * Scales by 1000 per unit, and a scaled value under 10 keeps two decimals, so 2500 gives
     * "2.50" and 25000 gives "25". Zero or negatives print "0", yet their label is units[1].
     * String.format uses the default locale's decimal separator.
     */
    public static String formatByteCountAsUnitString(long value, boolean with_unit, String[] units) {
        String ret;

        if (value > 0) {
            if (value < UNITS_PER_K_SI) {
                ret = String.valueOf(value);
            } else if (value < UNITS_PER_K_SI * UNITS_PER_K_SI) {
                if (value / UNITS_PER_K_SI < 10) {
                    ret = String.format("%.2f", ((double) value / UNITS_PER_K_SI));
                } else {
                    ret = String.format("%.0f", ((double) value / UNITS_PER_K_SI));
                }
            } else if (value < UNITS_PER_K_SI * UNITS_PER_K_SI * UNITS_PER_K_SI) {
                if (value / (UNITS_PER_K_SI * UNITS_PER_K_SI) < 10) {
                    ret = String.format("%.2f", ((double) value / (UNITS_PER_K_SI * UNITS_PER_K_SI)));
                } else {
                    ret = String.format("%.0f", ((double) value / (UNITS_PER_K_SI * UNITS_PER_K_SI)));
                }
            } else {
                if (value / (UNITS_PER_K_SI * UNITS_PER_K_SI * UNITS_PER_K_SI) < 10) {
                    ret = String.format("%.2f", ((double) value / (UNITS_PER_K_SI * UNITS_PER_K_SI * UNITS_PER_K_SI)));
                } else {
                    ret = String.format("%.0f", ((double) value / (UNITS_PER_K_SI * UNITS_PER_K_SI * UNITS_PER_K_SI)));
                }
            }
        } else {
            ret = "0";
        }

        return ret + (with_unit ? (" " + getBytesUnitString(value, units)) : "");
    }

    public static String formatBytesAsString(long value) {
        return formatBytesOrValueAsString(value, true);
    }

    /**
     * The flag picks the base: true divides by 1024 and appends "B", false divides by 1000 with no
     * suffix. For 1536 with true, the binary path returns 1.5 and 'K', giving "1.5KB".
     */
    public static String formatBytesOrValueAsString(long bytes, boolean si) {
        char[] unitsCharacter = {'\0'};
        Object resultNumber = si ? roundToUnitBinary(bytes, unitsCharacter) : roundToUnitSI(bytes, unitsCharacter);
        String numberFormat = "%.1f";

        // Values of 100 or more print as a rounded whole number, so 512 bytes give "512B".
        if ((Double) resultNumber >= 100.0) {
            resultNumber = Math.round((Double) resultNumber);
            numberFormat = "%d";
        }

        String B = si ? "B" : "";

        String ret = unitsCharacter[0] == '\0' ? String.format(numberFormat + B, resultNumber) :
                String.format(numberFormat + "%c" + B, resultNumber, unitsCharacter[0]);

        // Drops a trailing ".0": 1024 with true formats as "1.0KB" and returns "1KB".
        return ret.replaceAll("\\.0+", "");
    }

    /**
     * Below 1000 in magnitude the value is returned unchanged and returnUnit is left as it was.
     * Otherwise the value is divided by 1000 while its magnitude is at least 999950, stepping
     * through the letters, and the last division is done in floating point: 2500000 becomes 2500
     * with 'm' and returns 2.5.
     */
    public static double roundToUnitSI(long value, char returnUnit[]) {
        if (-UNITS_PER_K_SI < value && value < UNITS_PER_K_SI) return value;
        CharacterIterator ci = new StringCharacterIterator("kmbtqz");
        while (value <= -999_950L || value >= 999_950L) {
            value /= UNITS_PER_K_SI;
            ci.next();
        }
        returnUnit[0] = ci.current();
        return value / (double) 1000;
    }

    private static double roundToUnitBinary(long value, char returnUnit[]) {
        // Math.abs would leave Long.MIN_VALUE negative, so its magnitude is taken as
        // Long.MAX_VALUE.
        long absB = value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(value);
        if (absB < UNITS_PER_K_BYTES) {
            return value;
        }
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        long result = absB;

        // Each pass shifts right by 10 bits and advances the letter while the magnitude exceeds
        // the constant shifted down by i. For 1048576, the shift by 40 gives 1048524, so the value
        // moves on to 'M' and returns 1.0.
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            result >>= 10;
            ci.next();
        }

        result *= Long.signum(value);

        double fraction = (double) result / UNITS_PER_K_BYTES;
        returnUnit[0] = ci.current();

        return fraction;
    }

    public static long getByteCountFromUnitString(String string, String[] units) {
        // Expects a number and a label separated by one space. A missing label, an unparsable
        // number or an unknown label returns 0. The label scales by powers of 1000, so "1.5" with
        // units[2] gives 1500000, and the cast truncates any fraction.
        String[] parts = string.split(" ");

        if (parts.length < 2) {
            return 0;
        }

        double result;

        try {
            result = Double.parseDouble(parts[0]);
        } catch (NumberFormatException e) {
            return 0;
        }

        String byteUnit = parts[1];

        if (StringUtils.isEmpty(byteUnit)) {

            return 0;
        }

        if (!byteUnit.equals(units[0])) {
            double multiplier;

            if (byteUnit.equals(units[1])) {
                multiplier = 1000.0;
            } else if (byteUnit.equals(units[2])) {
                multiplier = 1000000.0;
            } else if (byteUnit.equals(units[3])) {
                multiplier = 1000000000.0;
            } else {

                return 0;
            }

            result *= multiplier;
        }

        return (long) result;
    }

    public static String formatBytesAsUnitString(long value) {
        // Decimal units: below 1000 the count prints with "b"; above that formatBytes shortens it,
        // so 1500 gives "1.5KB", 2000 gives "2KB", and 15500 gives "16KB" because "15.5KB" is
        // longer than MAX_BYTES_DECIMAL_PLACES.
        if (value > 0) {
            if (value < 1000) {
                return value + "b";
            } else if (value < 1000000) {
                return formatBytes(value / 1000.0, "KB", MAX_BYTES_DECIMAL_PLACES);
            } else if (value < 1000000000) {
                return formatBytes(value / 1000000.0, "MB", MAX_BYTES_DECIMAL_PLACES);
            } else {
                return formatBytes(value / 1000000000.0, "GB", MAX_BYTES_DECIMAL_PLACES);
            }
        } else {
            return "0";
        }
    }

    /**
     * Hours do not wrap at 24: 3723004 ms gives "01:02:03.004", and zero or negative gives "0".
     */
    public static String formatDuration(long durationMs) {
        if (durationMs > 0) {
            int h = (int) (durationMs / 3600000L);
            int m = (int) ((durationMs / 60000L) % 60);
            int s = (int) ((durationMs / 1000L) % 60);
            int ms = (int) (durationMs % 1000);

            return String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
        } else {
            return "0";
        }
    }

    private static String formatBytes(double value, String suffix, int maxDecimalPlaces) {
        String result;
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            result = String.format("%d", (int) Math.round(value)) + suffix;
        } else {
            result = String.format("%.1f", (value)) + suffix;

            if (result.length() > maxDecimalPlaces) {
                result = String.format("%d", (int) Math.round(value)) + suffix;
            }
        }

        return result;
    }

    public static String[] toLowerCase(String[] input) {
        // Lowercases the given array in place and returns that same array. If its printed form is
        // already lowercase, the elements are left untouched.
        if (input == null) return null;

        String inputArrayAsString = Arrays.toString(input);

        if (inputArrayAsString.equals(inputArrayAsString.toLowerCase(Locale.getDefault()))) {
            return input;
        }

        for (int i = 0; i < input.length; i++) {
            input[i] = input[i].toLowerCase();
        }
        return input;
    }

    public static String toHexString(ByteBuffer buffer) {
        // Needs a buffer backed by an accessible array; dumps that array from position up to limit
        // without moving the position.
        return toHexString(buffer.array(), buffer.position(), buffer.limit());
    }

    public static String toHexString(byte[] data) {
        if (data == null) return "";
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int start, int end) {
        return toHexString(data, start, end, true);
    }

    public static String toHexString(byte[] data, int start, int end, boolean add_0x) {
        // Bytes from start up to end, exclusive, become uppercase hex pairs separated by spaces,
        // each optionally prefixed: {0x0A, (byte) 0xFF} gives "0x0A 0xFF". An empty range or array
        // gives "".
        if (data == null || data.length == 0 || start == end) return "";
        int extra_len = add_0x ? 2 : 0;
        StringBuilder sb = new StringBuilder((end - start) * (3 + extra_len));

        for (int i = start; i < end; i++) {
            if (i > start) {
                sb.append(' ');
            }

            if (add_0x) {
                sb.append("0x");
            }

            // Masking with 0xFF stops sign extension, so the byte -1 becomes 255 and prints as FF.
            int v = data[i] & 0xFF;
            sb.append(hexArray[v >>> 4]);
            sb.append(hexArray[v & 0x0F]);
        }

        return sb.toString();
    }

    public static String toHexString(byte data) {
        int v = data & 0xFF;
        char[] hexChars = new char[2];
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static String toHexString(long data) {
        // Lowercase and unpadded; a negative value prints in two's complement, so -1 gives sixteen
        // f characters.
        return String.format("%x", data);
    }

    public static String toBase64String(byte[] data, int start, int end) {
        if (data == null || data.length == 0 || start == end) return "";
        byte[] encoded = data;
        // The array is copied only when the range is narrower than the whole array.
        boolean trim = (start > 0) || (end < data.length);

        if (trim) {
            encoded = Arrays.copyOfRange(data, start, end);
        }

        return Base64.getEncoder().encodeToString(encoded);
    }

    public static String formatAddressFamilySupportString(
            boolean wifi_ipv4_support, boolean wifi_ipv6_support,
            boolean cell_ipv4_support, boolean cell_ipv6_support) {
        // One line per network with any support, each ending in a newline; with all flags false
        // the result is empty.
        StringBuilder sb = new StringBuilder();

        if (wifi_ipv4_support || wifi_ipv6_support) {
            sb.append("WiFi (active): ");

            if (wifi_ipv4_support && wifi_ipv6_support) {
                sb.append("ipv4 and ipv6");
            } else if (wifi_ipv4_support) sb.append("ipv4");
            else sb.append("ipv6");

            sb.append("\n");
        }

        if (cell_ipv4_support || cell_ipv6_support) {
            sb.append("Cell: ");

            if (cell_ipv4_support && cell_ipv6_support) {
                sb.append("ipv4 and ipv6");
            } else if (cell_ipv4_support) sb.append("ipv4");
            else sb.append("ipv6");

            sb.append("\n");
        }

        return sb.toString();
    }

    public static boolean isAlphaNumeric(String str) {
        // ASCII letters and digits only; the empty string matches, null does not.
        return str != null && str.matches("^[a-zA-Z0-9]*$");
    }

    public static int byteToUnsignedInt(byte p) {
        return p & 0xFF;
    }

    public static String getSafeString(String input) {
        return (input == null) ? "" : input;
    }
}
