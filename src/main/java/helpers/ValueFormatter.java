package helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a value as a SQL literal: NULL for null, a number as it is, a boolean as 1 or 0, a date
 * in the given date mask (yyyy-MM-dd HH:mm:ss when none) and a text, when quoted, between single
 * quotes with its own quotes doubled. A date mask is a date pattern or an order code ("ymd", "dmy",
 * "mdy"); SqlDialect's "##" form gives the provider's date delimiter before the order ("##'dmy").
 */
public class ValueFormatter {
    public static final String DEFAULT_DATEMASK = "yyyy-MM-dd HH:mm:ss";

    public String format(Object value, String datemask, boolean quote) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        String text;
        String delimiter = "'";
        if (value instanceof Calendar || value instanceof Date) {
            Date date = value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
            String mask = datemask == null || datemask.length() == 0 ? DEFAULT_DATEMASK : datemask;
            if (mask.startsWith("##") && mask.length() == 6) {
                delimiter = mask.substring(2, 3);
                mask = mask.substring(3);
            }
            text = new SimpleDateFormat(datePattern(mask), Locale.US).format(date);
        } else {
            text = value.toString();
        }
        return quote ? delimiter + text.replace("'", "''") + delimiter : text;
    }

    /** The pattern of an order code: year first as the default mask; day and month first with slashes. */
    private static String datePattern(String mask) {
        switch (mask.toLowerCase(Locale.ROOT)) {
            case "ymd":
                return DEFAULT_DATEMASK;
            case "dmy":
                return "dd/MM/yyyy HH:mm:ss";
            case "mdy":
                return "MM/dd/yyyy HH:mm:ss";
            default:
                return mask;
        }
    }
}
