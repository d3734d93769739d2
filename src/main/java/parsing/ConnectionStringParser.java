/*
 * Turns a connection string into an ordered map in one left-to-right pass. Each step looks for the
 * next "=" and ";" from a cursor, reads one key and its value, and then moves the cursor past the
 * ";" that ends the value. A null input gives an empty map. A repeated key overwrites the earlier
 * value but keeps its first place in the map.
 */
package parsing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a connection string such as "data source=http://host/app;timeout=30": pairs separated by
 * ";", each split at its first "=". Keys are trimmed and lower-cased, values trimmed; a value in
 * double quotes may hold ";".
 */
public final class ConnectionStringParser {
    private ConnectionStringParser() {
    }

    public static Map<String, String> parse(String connectionString) {
        Map<String, String> map = new LinkedHashMap<>();
        if (connectionString == null) {
            return map;
        }
        int i = 0;
        int length = connectionString.length();
        while (i < length) {
            int eq = connectionString.indexOf('=', i);
            int semi = connectionString.indexOf(';', i);
            // When a ";" comes before any "=", the text up to it holds no key, so "abc;x=1" skips
            // "abc" and then reads x=1.
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                // a part without "=" is skipped
                if (semi < 0) {
                    // With no ";" left either, the rest of the string holds no pair.
                    break;
                }
                i = semi + 1;
                continue;
            }
            String key = connectionString.substring(i, eq).trim().toLowerCase(Locale.US);
            int start = eq + 1;
            while (start < length && connectionString.charAt(start) == ' ') {
                start++;
            }
            String value;
            // A quoted value runs to the next double quote and keeps the ";" and spaces inside it,
            // while an unclosed quote takes the rest of the string. Text between the closing quote
            // and the next ";" is dropped, so a="x;y" z;b=2 gives a=x;y and b=2.
            if (start < length && connectionString.charAt(start) == '"') {
                int close = connectionString.indexOf('"', start + 1);
                if (close < 0) {
                    close = length;
                }
                value = connectionString.substring(start + 1, close);
                int next = connectionString.indexOf(';', Math.min(close, length));
                i = next < 0 ? length : next + 1;
            } else {
                int end = connectionString.indexOf(';', start);
                if (end < 0) {
                    end = length;
                }
                value = connectionString.substring(start, end).trim();
                // For the last pair, end + 1 passes length, which ends the loop.
                i = end + 1;
            }
            // A pair with an empty key, such as "=1", is not stored.
            if (!key.isEmpty()) {
                map.put(key, value);
            }
        }
        return map;
    }
}
