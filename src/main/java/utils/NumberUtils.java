/*
 * Converts loosely typed values to int, long, short, float, double and boolean values, and ints to
 * bytes. Each numeric converter goes through read, which yields a Number or null, and the many
 * named variants differ only in result type, in whether a default is passed, and in boxing;
 * unreadable input gives the default. Narrowing follows Java's Number conversions: a fractional
 * value is truncated toward zero and an out-of-range long wraps. toBoolean checks its own word
 * list before falling back to read.
 */
package utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numbers read from loosely typed values: script values, attribute text and database fields. A
 * Number gives its own value, a Boolean 1 or 0, and text is parsed after trimming, with decimal
 * text accepted where a whole number is asked ("3.0" gives 3). Whatever cannot be read gives the
 * default, which is 0 (or false) when the call names none.
 */
public final class NumberUtils {

    /**
     * No instances; every member is static.
     */
    private NumberUtils() {
    }

    /**
     * The value as a Number, or null when it is empty or not a number.
     */
    private static Number read(Object value) {
        if (value == null) {
            return null;
        }
        // A Number comes back unchanged, so a Double NaN or an infinity passes through; only NaN
        // parsed from text becomes null.
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            value = value.toString();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.startsWith("+")) {
            text = text.substring(1);
        }
        try {
            // Parsing as a long first keeps whole numbers beyond double precision exact:
            // "9007199254740993" keeps its value, where a double would round it to
            // 9007199254740992.
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            // not a whole number
        }
        try {
            // A comma is taken as the decimal point, so "2,5" gives 2.5; Double.parseDouble also
            // accepts forms such as "1e3", "Infinity" and a trailing "d" or "f".
            double d = Double.parseDouble(text.replace(',', '.'));
            // NaN parsed from text counts as unreadable, so "NaN" yields the default.
            return Double.isNaN(d) ? null : d;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static int toInt(Object value, int defaultValue) {
        Number n = read(value);
        // intValue truncates toward zero and narrows: "3.9" gives 3, "-3.9" gives -3, a long
        // 4294967297 gives 1, and a double beyond the int range saturates at Integer.MAX_VALUE or
        // MIN_VALUE.
        return n == null ? defaultValue : n.intValue();
    }

    public static int toInt(String value) {
        return toInt((Object) value, 0);
    }

    public static int toInt(String value, int defaultValue) {
        // The cast to Object selects toInt(Object, int); without it this call would resolve to
        // itself and recurse until the stack overflows.
        return toInt((Object) value, defaultValue);
    }

    public static int toIntOrDefault(Object value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static int toIntValue(Object value) {
        return toInt(value, 0);
    }

    public static int toIntValue(float value) {
        // A plain cast: the fraction is dropped toward zero, NaN gives 0, and values beyond the
        // int range saturate.
        return (int) value;
    }

    public static int asInt(Object value) {
        return toInt(value, 0);
    }

    public static int asIntOrDefault(Object value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static int intValueOf(Object value) {
        return toInt(value, 0);
    }

    public static int safeToInt(Object value) {
        return toInt(value, 0);
    }

    public static int getInt(Object value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static int getIntOrDefault(Object value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static int parseInt(Object value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static int parseInt(String value) {
        return toInt((Object) value, 0);
    }

    public static int parseInt(String value, int defaultValue) {
        return toInt((Object) value, defaultValue);
    }

    public static int parseIntOrDefault(Object value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        return toInt((Object) value, defaultValue);
    }

    public static int parseIntSafe(String value, int defaultValue) {
        return toInt((Object) value, defaultValue);
    }

    public static int roundToInt(double value) {
        // Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2; the
        // long result is then narrowed to int.
        return (int) Math.round(value);
    }

    /**
     * Null when the value cannot be read.
     */
    public static Integer toInteger(Object value, Integer defaultValue) {
        Number n = read(value);
        // Unreadable input returns defaultValue, so the result is null only when the caller passes
        // a null default.
        return n == null ? defaultValue : Integer.valueOf(n.intValue());
    }

    public static Integer toInteger(Object value) {
        // Passes 0 as the default, so this form never returns null.
        return toInteger(value, 0);
    }

    /**
     * A number used as a collection index.
     */
    public static int toKey(Object value) {
        return toInt(value, 0);
    }

    public static short toShort(Object value, short defaultValue) {
        Number n = read(value);
        // shortValue keeps the low 16 bits of a whole number: 70000 gives 4464.
        return n == null ? defaultValue : n.shortValue();
    }

    public static long toLong(Object value) {
        return toLong(value, 0L);
    }

    public static long toLong(Object value, long defaultValue) {
        Number n = read(value);
        // A double is truncated toward zero and saturates at the long range; "1e19" gives
        // Long.MAX_VALUE.
        return n == null ? defaultValue : n.longValue();
    }

    public static long toLong(String value) {
        return toLong((Object) value, 0L);
    }

    public static long toLong(String value, long defaultValue) {
        // The cast to Object selects toLong(Object, long); without it this call would resolve to
        // itself.
        return toLong((Object) value, defaultValue);
    }

    public static long toLongOrDefault(Object value, long defaultValue) {
        return toLong(value, defaultValue);
    }

    public static long asLong(Object value, long defaultValue) {
        return toLong(value, defaultValue);
    }

    public static long parseLong(String value) {
        return toLong((Object) value, 0L);
    }

    public static long parseLong(String value, long defaultValue) {
        return toLong((Object) value, defaultValue);
    }

    public static long parseLongOrDefault(String value, long defaultValue) {
        return toLong((Object) value, defaultValue);
    }

    public static Long toLongObject(Object value) {
        // The long result is autoboxed, so this never returns null.
        return toLong(value, 0L);
    }

    /**
     * A whole number read from the value, as a key or id is compared.
     */
    public static long parseNumber(Object value) {
        return toLong(value, 0L);
    }

    public static double toDouble(Object value) {
        return toDouble(value, 0.0);
    }

    public static double toDouble(Object value, double defaultValue) {
        Number n = read(value);
        return n == null ? defaultValue : n.doubleValue();
    }

    public static double toDoubleOrDefault(Object value, double defaultValue) {
        return toDouble(value, defaultValue);
    }

    public static double getDouble(Object value, double defaultValue) {
        return toDouble(value, defaultValue);
    }

    public static double parseDouble(Object value, double defaultValue) {
        return toDouble(value, defaultValue);
    }

    public static double parseDouble(String value) {
        return toDouble(value, 0.0);
    }

    public static double parseDouble(String value, double defaultValue) {
        return toDouble((Object) value, defaultValue);
    }

    public static Double parseDouble(String value, Double defaultValue) {
        // Chosen over parseDouble(String, double) when the default is a Double object or null; a
        // null default lets callers tell unreadable text apart.
        return toDoubleObject(value, defaultValue);
    }

    public static Double toDoubleObject(Object value, Double defaultValue) {
        Number n = read(value);
        return n == null ? defaultValue : Double.valueOf(n.doubleValue());
    }

    public static float toFloat(Object value) {
        return toFloat(value, 0f);
    }

    public static float toFloat(Object value, float defaultValue) {
        Number n = read(value);
        return n == null ? defaultValue : n.floatValue();
    }

    public static Float toFloatOrDefault(Object value, Float defaultValue) {
        Number n = read(value);
        return n == null ? defaultValue : Float.valueOf(n.floatValue());
    }

    public static float getFloat(Object value, float defaultValue) {
        return toFloat(value, defaultValue);
    }

    public static float getFloatOrDefault(Object value, float defaultValue) {
        return toFloat(value, defaultValue);
    }

    public static float parseFloat(Object value, float defaultValue) {
        return toFloat(value, defaultValue);
    }

    public static float parseFloat(String value) {
        return toFloat(value, 0f);
    }

    public static float parseFloat(String value, float defaultValue) {
        return toFloat((Object) value, defaultValue);
    }

    /**
     * The value as a Number (0 when it cannot be read).
     */
    public static Number toNumber(Object value) {
        Number n = read(value);
        // Unreadable input gives an Integer 0, never null.
        return n == null ? Integer.valueOf(0) : n;
    }

    /**
     * True for a Number without a fractional part, or text that reads as one.
     */
    public static boolean isIntegral(Object value) {
        // Whole-number box types answer true without reading.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return true;
        }
        Number n = read(value);
        if (n == null) {
            return false;
        }
        double d = n.doubleValue();
        // Equality with rint means there is no fractional part: 3.0 and "3.0" give true, 2.5 gives
        // false. NaN fails the comparison and infinities are excluded, so both give false.
        return !Double.isInfinite(d) && d == Math.rint(d);
    }

    /**
     * True for a Boolean true, a non-zero number, or the text "true", "yes", "on", "si" or "-1".
     */
    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero value is true, 0.5 and NaN included, since NaN != 0 holds.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return defaultValue;
        }
        // Words are matched ignoring case; "y" and "n" are in neither list, so they reach the
        // number test below and give the default.
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("on")
                || text.equalsIgnoreCase("si") || text.equalsIgnoreCase("sí")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no") || text.equalsIgnoreCase("off")) {
            return false;
        }
        Number n = read(text);
        // Numeric text decides by zero: "-1" and "2" are true, "0" and "0.0" are false; any other
        // text gives the default.
        return n == null ? defaultValue : n.doubleValue() != 0;
    }

    public static boolean toBoolean(Object value) {
        return toBoolean(value, false);
    }

    public static boolean isTrue(Object value) {
        return toBoolean(value, false);
    }

    public static boolean getBoolean(String value) {
        return toBoolean(value, false);
    }

    public static boolean parseBoolean(Object value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    /**
     * Rounds half up to that many decimals.
     */
    public static double round(double value, int decimals) {
        // NaN and infinities are returned as they are, since BigDecimal cannot be built from their
        // text.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Going through Double.toString uses the shortest decimal text of the double, so
        // round(2.675, 2) gives 2.68 rather than the 2.67 its binary value would give. HALF_UP
        // rounds away from zero on a half (-2.5 at 0 decimals gives -3), and negative decimals
        // count as 0.
        return new BigDecimal(Double.toString(value)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The four bytes of the value, most significant first.
     */
    public static byte[] toBytes(int value) {
        // Big-endian: 0x01020304 gives {1, 2, 3, 4}. The unsigned shift and the byte cast keep one
        // octet each, so -1 gives four bytes of 0xFF.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] intToBytes(int value) {
        return toBytes(value);
    }
}
