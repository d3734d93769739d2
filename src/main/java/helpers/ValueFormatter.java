package helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a value as a SQL literal: NULL for null, a number as it is, a boolean as 1 or 0, a date
 * in the given date mask (yyyy-MM-dd HH:mm:ss when none) and a text, when quoted, between single
 * quotes with its own quotes doubled.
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
        if (value instanceof Calendar || value instanceof Date) {
            Date date = value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
            String mask = datemask == null || datemask.length() == 0 ? DEFAULT_DATEMASK : datemask;
            text = new SimpleDateFormat(mask, Locale.US).format(date);
        } else {
            text = value.toString();
        }
        return quote ? "'" + text.replace("'", "''") + "'" : text;
    }
}
