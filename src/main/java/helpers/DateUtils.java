package helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates given by scripts: a Date, a Calendar, milliseconds, or text (yyyy-MM-dd, with an optional
 * HH:mm:ss).
 */
public final class DateUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"};

    private DateUtils() {
    }

    /**
     * The date as a Calendar; null gives null and unreadable text throws IllegalArgumentException.
     */
    public static Calendar toCalendar(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Calendar) {
            return (Calendar) value;
        }
        final Calendar calendar = Calendar.getInstance();
        if (value instanceof Date) {
            calendar.setTime((Date) value);
            return calendar;
        }
        if (value instanceof Number) {
            calendar.setTimeInMillis(((Number) value).longValue());
            return calendar;
        }
        final String text = value.toString().trim();
        for (final String pattern : PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                calendar.setTime(format.parse(text));
                return calendar;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Cannot read date " + text);
    }
}
