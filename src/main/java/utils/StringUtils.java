/*
 * Static text helpers used across the runtime: null-tolerant conversion of Object and String
 * values to text, booleans, ints and colours, plus comparisons, literal edits, date reading and
 * formatting, and conversions between text, bytes and streams. Most public methods are thin
 * aliases that delegate to a few core methods (asString, safeToString, parseBoolean, parseInt,
 * parseColorOrNull, replace), so a change in behaviour belongs in those cores. Null input is
 * answered per method, mostly with the default, an empty string or null rather than an exception.
 * The class also holds CRLF, which IniFile uses for its line ends, and a Notification.Builder
 * subclass.
 */
package utils;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import util.BundleUtils;

/**
 * String helpers shared by the whole runtime: null-safe conversions of property values (which
 * arrive as Object or String) to text, booleans and colours, and a few text edits.
 */
public final class StringUtils {

    /**
     * IniFile ends every line it writes with this pair.
     */
    public static final String CRLF = "\r\n";

    /**
     * Not instantiable; the helpers are static.
     */
    private StringUtils() {
    }

    /** A notification builder that the services use for their foreground notification. */
    public static class NotificationBuilder extends Notification.Builder {
        public NotificationBuilder(Context context) {
            super(context);
        }

        public NotificationBuilder(Context context, String channelId) {
            // This constructor of Notification.Builder, which takes a channel id, is only
            // available from Android API level 26.
            super(context, channelId);
        }
    }

    // ---- emptiness ----

    public static boolean isEmpty(CharSequence s) {
        // Only null or zero length count as empty; " " is not empty (see isBlank).
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s) {
        // Picked for String arguments as the more specific overload; it answers the same as the
        // CharSequence one.
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isEmptyText(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        // trim strips characters up to U+0020, so tabs and line breaks count as blank, but a
        // no-break space does not.
        return s == null || s.toString().trim().length() == 0;
    }

    // ---- object to text ----

    /** Text of an object; an empty string for null. */
    public static String asString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String asString(Object o, String defaultValue) {
        return o == null ? defaultValue : String.valueOf(o);
    }

    /** Text of an object; the default for null or an empty text. */
    public static String asStringOrDefault(Object o, String defaultValue) {
        // An object whose text is empty, such as "" or an empty StringBuilder, also gets the
        // default, unlike asString(o, default), which keeps the empty text.
        return o == null || String.valueOf(o).isEmpty() ? defaultValue : String.valueOf(o);
    }

    public static String getString(Object o) {
        // Null gives "", whereas the two-argument getString returns its default.
        return safeToString(o);
    }

    public static String getString(Object o, String defaultValue) {
        return asString(o, defaultValue);
    }

    public static String getStringOrDefault(Object o, String defaultValue) {
        return asString(o, defaultValue);
    }

    public static String toStringOrDefault(Object o, String defaultValue) {
        return asString(o, defaultValue);
    }

    public static String toTextOrDefault(Object o, String defaultValue) {
        return asString(o, defaultValue);
    }

    public static String safeToStringOrDefault(Object o, String defaultValue) {
        return asString(o, defaultValue);
    }

    public static String valueOf(Object o, String defaultValue) {
        return asString(o, defaultValue);
    }

    public static String valueOrDefault(String s, String defaultValue) {
        // Only null is replaced and "" is kept, unlike the isEmpty-based forms below, which
        // replace both.
        return s == null ? defaultValue : s;
    }

    public static String stringOrDefault(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String orDefault(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String getOrDefault(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String emptyToDefault(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String defaultIfNull(Object o, String defaultValue) {
        // Same rule as asString(o, default): an empty text is kept.
        return o == null ? defaultValue : String.valueOf(o);
    }

    /** The text of the value; null where it is null or empty. */
    public static String valueOrNull(Object o) {
        String s = o == null ? null : String.valueOf(o);
        // Both null and an object whose text is "" give null.
        return isEmpty(s) ? null : s;
    }

    /** Text of an object; an empty string for null. */
    public static String safeToString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String safeToString(Object o, String defaultValue) {
        return asString(o, defaultValue);
    }

    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String toSafeString(Object o) {
        return safeToString(o);
    }

    public static String toStringValue(Object o) {
        return safeToString(o);
    }

    public static String toText(Object o) {
        return safeToString(o);
    }

    public static String valueOf(Object o) {
        return safeToString(o);
    }

    public static String valueOf(int n) {
        return String.valueOf(n);
    }

    public static String toStringOrNull(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    public static String[] toStringArray(Object[] values) {
        if (values == null) {
            return null;
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Null elements stay null instead of becoming the text "null"; a null array gives
            // null.
            result[i] = toStringOrNull(values[i]);
        }
        return result;
    }

    /** Text of the argument at index, or the default where there is none. */
    public static String getStringArg(Object[] args, int index, String defaultValue) {
        // An index out of range or a null element gives the default; an element whose text is
        // empty is returned as "".
        if (args == null || index < 0 || index >= args.length || args[index] == null) {
            return defaultValue;
        }
        return String.valueOf(args[index]);
    }

    public static String getString(Object[] args, int index, String defaultValue) {
        return getStringArg(args, index, defaultValue);
    }

    public static String getStringArgOrDefault(Object[] args, int index, String defaultValue) {
        return getStringArg(args, index, defaultValue);
    }

    public static String getStringArgument(Object[] args, int index, String defaultValue) {
        return getStringArg(args, index, defaultValue);
    }

    public static String getArgumentString(Object[] args, int index, String defaultValue) {
        return getStringArg(args, index, defaultValue);
    }

    public static String getText(Bundle bundle, String key) {
        return BundleUtils.getString(bundle, key);
    }

    /** The first value of a collection, as text. */
    public static String getFirstValue(Object values) {
        if (values == null) {
            return null;
        }
        // Empty arrays and collections give null, and so does a null first element; for a
        // Collection the first value is whatever its iterator yields first.
        if (values instanceof Object[]) {
            Object[] array = (Object[]) values;
            return array.length == 0 ? null : toStringOrNull(array[0]);
        }
        if (values instanceof Collection) {
            Collection<?> c = (Collection<?>) values;
            return c.isEmpty() ? null : toStringOrNull(c.iterator().next());
        }
        // A value that is neither an Object[] nor a Collection gives its own text.
        return String.valueOf(values);
    }

    // ---- booleans ----

    /** "true", "1", "-1", "yes" or "y" are true, "false", "0", "no" or "n" false, anything else the default. */
    public static boolean parseBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        String v = s.trim();
        if (v.length() == 0) {
            return defaultValue;
        }
        // Words are matched ignoring case and digits exactly: "YES" and "-1" are true, while "2"
        // or "1.0" reach the default.
        if (v.equalsIgnoreCase("true") || v.equals("1") || v.equals("-1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y")) {
            return true;
        }
        if (v.equalsIgnoreCase("false") || v.equals("0") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("n")) {
            return false;
        }
        return defaultValue;
    }

    public static boolean parseBoolean(Object o, boolean defaultValue) {
        // Boolean and Number values are decided before any text is made: the number 2 is true
        // although the text "2" gives the default, and NaN counts as true because it is not equal
        // to 0.
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return parseBoolean(o == null ? null : String.valueOf(o), defaultValue);
    }

    public static boolean parseBoolean(String s) {
        return parseBoolean(s, false);
    }

    public static Boolean parseBooleanObject(String s, Boolean defaultValue) {
        // Null and "" return the default as it is, even a null one.
        if (isEmpty(s)) {
            return defaultValue;
        }
        // Parsing with both defaults tells a recognized word from anything else. For "maybe" the
        // two answers differ, so a null default gives null; for "yes" both are true and parsing
        // goes on. Blank text such as " " passes the isEmpty test and is decided here too.
        if (defaultValue == null && parseBoolean(s, true) != parseBoolean(s, false)) {
            return null;
        }
        // With a non-null default, its value decides unrecognized text; a null default only
        // reaches this line for a recognized word, so the false fallback never shows.
        return parseBoolean(s, defaultValue != null && defaultValue);
    }

    public static boolean parseBooleanOrDefault(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static boolean getBooleanOrDefault(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static boolean toBoolean(Object o, boolean defaultValue) {
        return parseBoolean(o, defaultValue);
    }

    public static boolean toBoolean(Object o) {
        return parseBoolean(o, false);
    }

    public static boolean toBooleanOrDefault(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static boolean toBooleanValue(Object o) {
        return parseBoolean(o, false);
    }

    public static boolean asBoolean(Object o) {
        return parseBoolean(o, false);
    }

    public static boolean asBoolean(Object o, boolean defaultValue) {
        return parseBoolean(o, defaultValue);
    }

    /** Like parseBoolean, with a default that may be null (for "not given"). */
    public static Boolean parseBoolean(String s, Boolean defaultValue) {
        // A primitive default selects parseBoolean(String, boolean); a Boolean object or null
        // selects this form.
        return parseBooleanObject(s, defaultValue);
    }

    public static boolean isTrue(Object o) {
        return parseBoolean(o, false);
    }

    public static boolean safeToBoolean(Object o, boolean defaultValue) {
        return parseBoolean(o, defaultValue);
    }

    // ---- numbers ----

    public static int parseInt(String s, int defaultValue) {
        if (isBlank(s)) {
            return defaultValue;
        }
        try {
            // Integer text is tried first, and other text is read as a double and cast: "3.9"
            // gives 3, "1e3" gives 1000, "99999999999" saturates at 2147483647 and "NaN" gives 0.
            // Unlike NumberUtils, a comma is not a decimal point here, so "1,5" gives the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static Integer parseInteger(String s, Integer defaultValue) {
        if (isBlank(s)) {
            return defaultValue;
        }
        try {
            // No decimal fallback here: "3.0" or "1e3" give the default.
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isDigit(char c) {
        // Only the ASCII digits 0 to 9, unlike Character.isDigit, which also accepts digits of
        // other scripts.
        return c >= '0' && c <= '9';
    }

    // ---- colours ----

    /** A colour given as #RRGGBB, #AARRGGBB or a colour name; the default where it is none of those. */
    public static int parseColor(String s, int defaultValue) {
        // The null default lets a failed parse be told apart before the primitive default stands
        // in for it.
        Integer color = parseColorOrNull(s, null);
        return color == null ? defaultValue : color;
    }

    public static int parseColor(String s) {
        // Color.BLACK is opaque black, 0xFF000000.
        return parseColor(s, Color.BLACK);
    }

    public static Integer parseColor(String s, Integer defaultValue) {
        return parseColorOrNull(s, defaultValue);
    }

    public static Integer parseColorOrNull(String s, Integer defaultValue) {
        if (isBlank(s)) {
            return defaultValue;
        }
        String v = s.trim();
        try {
            // Six or eight bare hex digits get the '#' that Color.parseColor needs, so "ff0000"
            // gives opaque red. A name made only of hex letters, such as "facade", is read as hex
            // too, while three hex digits get no '#' and are looked up as a name.
            if (!v.startsWith("#") && v.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
                v = "#" + v;
            }
            // Color.parseColor throws IllegalArgumentException for an unknown name or a malformed
            // hex form, and the catch turns that into the default.
            return Color.parseColor(v);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static Integer parseColorObject(String s, Integer defaultValue) {
        return parseColorOrNull(s, defaultValue);
    }

    public static int parseColorOrDefault(String s, int defaultValue) {
        return parseColor(s, defaultValue);
    }

    public static int getColorOrDefault(String s, int defaultValue) {
        return parseColor(s, defaultValue);
    }

    public static int toColor(String s, int defaultValue) {
        return parseColor(s, defaultValue);
    }

    public static int toColor(String s) {
        return parseColor(s, Color.BLACK);
    }

    // ---- comparing ----

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean safeEquals(Object a, Object b) {
        // Uses a.equals, so an Integer 1 and a Long 1 are not equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        // regionMatches returns false when the prefix is longer than s; an empty prefix matches
        // any non-null text.
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Whether the value is one of the given ones. */
    public static boolean contains(String value, Collection<String> values, boolean ignoreCase) {
        if (value == null || values == null) {
            return false;
        }
        for (String item : values) {
            // A null item never matches, since equals and equalsIgnoreCase answer false for null.
            if (ignoreCase ? value.equalsIgnoreCase(item) : value.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the text holds anything to match: a non-empty text, taken as is or in upper case. */
    public static boolean matchesText(String text, boolean sameCase) {
        // Upper-casing never empties a text, so either way the result is true exactly when text is
        // non-null and non-empty.
        return !isEmpty(sameCase ? text : (text == null ? null : text.toUpperCase(Locale.ROOT)));
    }

    /** Whether an edit mask is the given one (ignoring case and spaces). */
    public static boolean matchesMask(String mask, String value) {
        if (value == null) {
            return false;
        }
        // Only the value's surrounding spaces are trimmed, not the mask's and not inner ones; mask
        // must not be null, or this throws NullPointerException.
        return mask.equalsIgnoreCase(value.trim());
    }

    public static boolean matchesPattern(String mask, String value) {
        return matchesMask(mask, value);
    }

    // ---- editing ----

    public static String replace(String s, String search, String replacement) {
        // An empty search returns s unchanged, where String.replace with an empty target would put
        // the replacement between every character; a null replacement removes the matches.
        if (s == null || isEmpty(search)) {
            return s;
        }
        return s.replace(search, replacement == null ? "" : replacement);
    }

    public static String replaceText(String s, String search, String replacement) {
        return replace(s, search, replacement);
    }

    public static String replaceIgnoreCase(String s, String search, String replacement) {
        if (s == null || isEmpty(search)) {
            return s;
        }
        // Pattern.quote makes the search literal, and quoteReplacement keeps '$' and '\' in the
        // replacement literal; without UNICODE_CASE, case is ignored only for ASCII letters.
        return Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE).matcher(s)
                .replaceAll(java.util.regex.Matcher.quoteReplacement(replacement == null ? "" : replacement));
    }

    public static String removeAll(String s, String search) {
        return replace(s, search, "");
    }

    public static String remove(String s, String search) {
        return replace(s, search, "");
    }

    public static String removePrefix(String s, String prefix) {
        // Removes the prefix once; trimLeading repeats it.
        if (s != null && prefix != null && s.startsWith(prefix)) {
            return s.substring(prefix.length());
        }
        return s;
    }

    public static String dropPrefix(CharSequence s, String prefix) {
        return s == null ? null : removePrefix(s.toString(), prefix);
    }

    public static String removeSuffix(String s, String suffix) {
        if (s != null && suffix != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    public static String appendSuffix(String s, String suffix) {
        if (s == null) {
            return suffix;
        }
        // When s is not null the suffix must not be null, since endsWith(null) throws; a null s
        // gives the suffix itself.
        return s.endsWith(suffix) ? s : s + suffix;
    }

    /** Removes every leading occurrence of the prefix. */
    public static String trimLeading(String s, String prefix) {
        // The empty-prefix check keeps the loop finite: every text starts with "", and removing it
        // never shortens s.
        if (s == null || isEmpty(prefix)) {
            return s;
        }
        // Example: "///a" with "/" gives "a", and "abab" with "ab" gives "".
        while (s.startsWith(prefix)) {
            s = s.substring(prefix.length());
        }
        return s;
    }

    public static String trimStart(String s, String prefix) {
        return trimLeading(s, prefix);
    }

    /** Removes the given characters from both ends. */
    public static String trimChars(String s, String chars) {
        if (s == null || isEmpty(chars)) {
            return s;
        }
        int start = 0;
        int end = s.length();
        // chars is a set of characters, not a sequence: trimChars("--a-b--", "-") gives "a-b", and
        // a text made only of those characters gives "".
        while (start < end && chars.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    /** The text as it is; an empty string for null. */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    /** Takes out the characters that would break a value written into SQL or XML text. */
    public static String sanitize(String s) {
        if (s == null) {
            return null;
        }
        // Doubles each single quote and drops NUL characters, so "O'Brien" becomes "O''Brien";
        // nothing else is changed.
        return s.replace("'", "''").replace("\0", "");
    }

    /** Doubles every quote of the given kind, for a value set between such quotes. */
    public static String escapeQuotes(String s, String quote) {
        if (s == null || isEmpty(quote)) {
            return s;
        }
        // Example: a"b with the quote " gives a""b.
        return s.replace(quote, quote + quote);
    }

    /** The value between single quotes, with its own single quotes doubled. */
    public static String quote(String s) {
        // Null becomes '', an empty quoted value.
        return "'" + escapeQuotes(safeString(s), "'") + "'";
    }

    public static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        // A zero or negative count gives "".
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    public static String[] split(String s, char separator) {
        if (s == null) {
            return new String[0];
        }
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        // A literal separator, no regex: "a,,b," gives "a", "", "b" and "", keeping the trailing
        // empty part that String.split would drop; "" gives one empty part.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /** Adds an item to a comma-separated list. */
    public static String appendToList(String list, String item) {
        // Duplicates are not checked; a null or empty list gives the item as it is, null included.
        if (isEmpty(list)) {
            return item;
        }
        if (isEmpty(item)) {
            return list;
        }
        return list + "," + item;
    }

    // ---- dates ----

    /** Order of day, month and year in a date format: "DMY", "MDY" or "YMD". */
    public static String getDateOrder(String format) {
        if (format == null) {
            return "DMY";
        }
        String f = format.toLowerCase(Locale.ROOT);
        int d = f.indexOf('d');
        int m = f.indexOf('m');
        int y = f.indexOf('y');
        // The first index of each letter, after lower-casing, decides: in "yyyy-MM-dd" y stands
        // before both others, so YMD; in "MM/dd/yyyy" m precedes d, so MDY. A format without these
        // letters gives DMY.
        if (y >= 0 && (d < 0 || y < d) && (m < 0 || y < m)) {
            return "YMD";
        }
        if (m >= 0 && d >= 0 && m < d) {
            return "MDY";
        }
        return "DMY";
    }

    public static String currentTimestamp() {
        // SimpleDateFormat is not thread-safe, so each call builds its own; the time is in the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getTimestamp() {
        // Seventeen digits down to the millisecond, with no separators, so the values sort as text
        // in time order.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    // ---- bytes ----

    public static byte[] toBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String s) {
        return toBytes(s);
    }

    public static String fromBytes(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] data) {
        return fromBytes(data);
    }

    /** The bytes of the value, padded or cut to length; the default bytes where the value is empty. */
    public static byte[] bytesOrDefault(String s, byte[] defaultValue, int length) {
        // The result is always exactly length bytes, padded with zeros: "ab" with length 4 gives
        // 'a', 'b', 0, 0. Cutting may split a multi-byte UTF-8 character, and an empty text with a
        // null default throws NullPointerException.
        byte[] source = isEmpty(s) ? defaultValue : s.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[length];
        System.arraycopy(source, 0, result, 0, Math.min(length, source.length));
        return result;
    }

    /** Copies the characters of the text, one byte each, into the array from the offset. */
    public static void copyToBytes(String s, byte[] target, int offset) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length() && offset + i < target.length; i++) {
            // The cast keeps the low 8 bits of each char, so characters above U+00FF lose their
            // high byte; copying stops at the end of target and no terminator is written.
            target[offset + i] = (byte) s.charAt(i);
        }
    }

    /** Reads a zero-terminated text of one byte per character from offset (length -1: up to the end). */
    public static String readString(byte[] data, int offset, int length) {
        if (data == null || offset >= data.length) {
            return "";
        }
        // A length of -1 reads to the end of data; any other length is cut at the end of data.
        // Example: bytes 0x41 0x42 0 0x43 from offset 0 give "AB".
        int end = length < 0 ? data.length : Math.min(data.length, offset + length);
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end && data[i] != 0; i++) {
            // & 0xFF turns a signed byte back into a char from 0 to 255, the inverse of
            // copyToBytes for such characters.
            sb.append((char) (data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Bytes as text in the given encoding: "hex", "base64", or else the bytes read as UTF-8. */
    public static String encodeBytes(byte[] data, String encoding) {
        if (data == null) {
            return null;
        }
        if ("base64".equalsIgnoreCase(encoding)) {
            // NO_WRAP keeps the Base64 text on one line.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }
        // A null or empty encoding means hex, with two lowercase digits per byte: bytes 0x0A and
        // 0xFF give "0aff". Any other name, UTF-8 included, reads the bytes as UTF-8 text.
        if (isEmpty(encoding) || "hex".equalsIgnoreCase(encoding)) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Writes the text to the stream (UTF-8). */
    public static void writeTo(Object text, OutputStream out, String encoding) {
        if (text == null) {
            return;
        }
        try {
            // The encoding is applied here, with an empty one meaning UTF-8. An unknown name
            // throws UnsupportedEncodingException, a kind of IOException, so it surfaces as
            // UncheckedIOException just like a write failure.
            out.write(String.valueOf(text).getBytes(isEmpty(encoding) ? "UTF-8" : encoding));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the text to the stream (UTF-8); a write failure reaches the caller. */
    public static void writeTo(Object text, OutputStream out) throws IOException {
        if (text != null) {
            // Null writes nothing.
            out.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a date whose day, month and year stand separated by '/' in the order that the mask
     * names ("dmy", "mdy", "ymd"; "##dmy##" alike; any other mask reads as "ymd"), with an
     * optional time "HH:mm[:ss]" after a space. Null for empty text; text that is no such date
     * throws.
     */
    public static java.util.Calendar parseDate(String mask, String text) {
        if (isEmpty(text) || text.trim().length() == 0) {
            return null;
        }
        // The mask is compared case-sensitively after its '#' marks are removed: "##dmy##" reads
        // as dmy, but "DMY" falls to the ymd order.
        String order = mask == null ? "ymd" : mask.replace("#", "");
        // Splits at the first run of spaces into at most a date part and a time part; date parts
        // after the third are ignored.
        String[] dateAndTime = text.trim().split(" +", 2);
        String[] parts = dateAndTime[0].split("/");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid date " + text);
        }
        int day, month, year;
        if (order.equals("dmy")) {
            // Integer.parseInt throws NumberFormatException, a kind of IllegalArgumentException,
            // for a non-numeric part.
            day = Integer.parseInt(parts[0].trim());
            month = Integer.parseInt(parts[1].trim());
            year = Integer.parseInt(parts[2].trim());
        } else if (order.equals("mdy")) {
            month = Integer.parseInt(parts[0].trim());
            day = Integer.parseInt(parts[1].trim());
            year = Integer.parseInt(parts[2].trim());
        } else {
            year = Integer.parseInt(parts[0].trim());
            month = Integer.parseInt(parts[1].trim());
            day = Integer.parseInt(parts[2].trim());
        }
        int hour = 0, minute = 0, second = 0;
        if (dateAndTime.length > 1) {
            String[] time = dateAndTime[1].trim().split(":");
            hour = Integer.parseInt(time[0].trim());
            minute = time.length > 1 ? Integer.parseInt(time[1].trim()) : 0;
            // Seconds go through a double, so "05.5" is accepted and truncated to 5; a missing
            // minute or second counts as 0, so "14" gives 14:00:00.
            second = time.length > 2 ? (int) Double.parseDouble(time[2].trim()) : 0;
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, before set, so no part of the current
        // time stays in the result.
        calendar.clear();
        // Calendar months count from 0, hence month - 1. The calendar is lenient by default, so a
        // day or month out of range rolls over into the next month or year instead of throwing.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    /** Decodes the Base64 text into the stream. */
    public static void decodeTo(String encoded, OutputStream out) throws IOException {
        if (!isEmpty(encoded)) {
            // Base64.DEFAULT tolerates line breaks in the input; malformed text throws
            // IllegalArgumentException.
            out.write(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT));
        }
    }

    /** Writes the text one byte per character; the callers (the debugger replies) add the zero byte. */
    public static void writeString(String s, OutputStream out) throws IOException {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // Each char is written as its low 8 bits, the inverse of readString for characters
                // up to U+00FF.
                out.write((byte) s.charAt(i));
            }
        }
    }

    /** How many times the character stands in the text (0 for null). */
    public static int countChar(String text, char c) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            // Matches are exact and case-sensitive.
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }
}
