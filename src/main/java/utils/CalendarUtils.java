package utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Types of expression values, dates among them: what kind a value is, and comparing and converting
 * values of different kinds.
 */
public final class CalendarUtils {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NUMBER = 100;
    public static final int TYPE_STRING = 101;
    public static final int TYPE_DATE = 102;
    public static final int TYPE_BOOLEAN = 103;

    private CalendarUtils() {
    }

    public static int getTypeCode(Object value) {
        if (value instanceof Number) {
            return TYPE_NUMBER;
        }
        if (value instanceof CharSequence) {
            return TYPE_STRING;
        }
        if (value instanceof Calendar || value instanceof Date) {
            return TYPE_DATE;
        }
        if (value instanceof Boolean) {
            return TYPE_BOOLEAN;
        }
        return TYPE_NONE;
    }

    public static boolean isNumeric(Object value) {
        return value instanceof Number;
    }

    public static boolean isInteger(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    public static boolean isDate(Object value) {
        return value instanceof Calendar || value instanceof Date;
    }

    /**
     * A new Calendar with the value's time (a Calendar is copied, so the caller may change it);
     * null for anything that is not a date.
     */
    public static Calendar toCalendar(Object value) {
        if (value instanceof Calendar) {
            return (Calendar) ((Calendar) value).clone();
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar;
        }
        return null;
    }

    /**
     * The value converted to the kind of the given type: text, a number or a date. A value that
     * cannot be converted is returned unchanged.
     */
    public static Object convert(Object value, Class type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (String.class.equals(type)) {
            return value.toString();
        }
        if (Long.class.equals(type) || Integer.class.equals(type)) {
            return NumberUtils.toLong(value);
        }
        if (Double.class.equals(type) || Float.class.equals(type)) {
            return NumberUtils.toDouble(value);
        }
        if (Calendar.class.isAssignableFrom(type) || Date.class.equals(type)) {
            Calendar calendar = toCalendar(value);
            return calendar == null ? value : calendar;
        }
        return value;
    }

    /**
     * Numbers are equal by value (2 equals 2.0), dates by time, anything else by its text.
     */
    public static boolean areEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (isDate(a) && isDate(b)) {
            return toCalendar(a).getTimeInMillis() == toCalendar(b).getTimeInMillis();
        }
        return a.toString().equals(b.toString());
    }

    /** Sets the calendar to the start of its day. */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void truncateTime(Calendar calendar) {
        clearTime(calendar);
    }

    /** Drops the milliseconds, so that times compare to the second. */
    public static void normalize(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The date in the SimpleDateFormat pattern. */
    public static String formatDate(Calendar calendar, String pattern) {
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(calendar.getTime());
    }

    /** The value as a Date: a Date or Calendar as it is, else null. */
    public static Date toDate(Object value) {
        Calendar calendar = toCalendar(value);
        return calendar == null ? null : calendar.getTime();
    }

    /**
     * Whether the value counts as zero: a number below 1e-6 in size, a date at the epoch, or a
     * value that does not read as a number.
     */
    public static boolean isZeroDate(Object value) {
        if (value instanceof Number) {
            return Math.abs(((Number) value).doubleValue()) < 1e-6;
        }
        Date date = toDate(value);
        if (date != null) {
            return date.getTime() == 0L;
        }
        try {
            return Math.abs(Double.parseDouble(String.valueOf(value).trim())) < 1e-6;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
