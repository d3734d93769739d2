/*
 * The constructor resolves each calendar flag to the first property name listed for it in
 * collProps, then reads that property from the row. An absent flag or value gives empty text, or a
 * null date. Start and end prefer the time properties over the date ones. The length falls back
 * from the duration property to end minus start, then to DEFAULT_DURATION. The colour comes from
 * the owner collection's property flags, not from collProps.
 */
package com.pelvera.android.calendarview;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import config.ConfigSource;
import utils.CalendarUtils;

/**
 * One event of the calendar view, read from a row through the properties that the collection
 * flags for the calendar (subject, datefrom, timefrom, dateto, timeto, duration, allday,
 * calendar-description): its title, description, start minute in its day, length, whether it
 * takes the whole day, and the colour of the row's colorview property.
 */
public final class CalendarEvent {
    /**
     * The length in minutes used when there is neither a duration nor a positive start-to-end
     * span.
     */
    private static final int DEFAULT_DURATION = 60;

    public final int calendarId;
    public final IXoneObject item;
    public final String title;
    public final String description;
    public final boolean allDay;
    public final int startMinute;
    public final int durationMinutes;
    public final String color;

    public CalendarEvent(int calendarId, IXoneObject item, List properties, Map collProps, int mode) {
        this.calendarId = calendarId;
        this.item = item;
        String subject = text(item, collProps, "subject");
        // With no subject flag or an empty subject value, the first listed property gives the
        // title.
        if (subject.isEmpty() && properties != null && !properties.isEmpty())
            subject = value(item, ((ConfigSource) properties.get(0)).getName());
        this.title = subject;
        this.description = text(item, collProps, "calendar-description");
        String allDayText = text(item, collProps, "allday");
        // Only "true" in any case, or "1", means all day; for example, "yes" gives false.
        this.allDay = "true".equalsIgnoreCase(allDayText) || "1".equals(allDayText);
        Calendar start = date(item, collProps, "timefrom");
        if (start == null)
            start = date(item, collProps, "datefrom");
        // The minute of the day: 14:30 gives 14 * 60 + 30 = 870. No start gives 0.
        this.startMinute = start == null ? 0 : start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
        Calendar end = date(item, collProps, "timeto");
        if (end == null)
            end = date(item, collProps, "dateto");
        int duration = parse(text(item, collProps, "duration"));
        if (duration <= 0 && start != null && end != null)
            duration = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 60000L);
        this.durationMinutes = duration > 0 ? duration : DEFAULT_DURATION;
        this.color = colorOf(item);
    }

    private static String first(Map collProps, String flag) {
        Object names = collProps == null ? null : collProps.get(flag);
        // A flag's value may list several property names separated by ";", and only the first is
        // used: "a;b" gives "a".
        return names == null ? null : String.valueOf(names).split(";")[0];
    }

    private static String value(IXoneObject item, String property) {
        Object value = property == null ? null : item.get(property);
        // A missing property name or a null value gives "" rather than null.
        return value == null ? "" : String.valueOf(value);
    }

    private static String text(IXoneObject item, Map collProps, String flag) {
        return value(item, first(collProps, flag));
    }

    private static Calendar date(IXoneObject item, Map collProps, String flag) {
        String property = first(collProps, flag);
        // Null when no property is flagged; otherwise whatever CalendarUtils.toCalendar makes of
        // the raw value.
        return property == null ? null : CalendarUtils.toCalendar(item.get(property));
    }

    private static int parse(String text) {
        try {
            // Fractions are truncated, so "90.5" gives 90; empty text, blank text and non-numbers
            // give 0.
            return text.isEmpty() ? 0 : (int) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String colorOf(IXoneObject item) {
        IXoneCollection collection = item.getOwnerCollection();
        if (collection == null)
            return "";
        // The first property in collection order whose colorview is "true" supplies the colour;
        // with none, the colour is "".
        for (int i = 0; i < collection.getPropertyCount(); i++) {
            String name = collection.PropertyName(i);
            if ("true".equalsIgnoreCase(collection.FieldPropertyValue(name, "colorview")))
                return value(item, name);
        }
        return "";
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public String getColor() {
        return color;
    }

    public String getObjectId() {
        return item.GetObjectIdString();
    }
}
