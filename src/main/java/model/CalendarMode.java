package model;

import com.pelvera.interfaces.IXoneObject;

/**
 * What a calendar shows per page: a day, a week, a month, or the events of one day.
 */
public enum CalendarMode {
    Day, Week, Month, DayEvents;

    /** The mode of the field's calendar-viewmode="day|week|month"; month when unset. */
    public static CalendarMode fromProperty(IXoneObject dataObject, String propName) {
        String mode = dataObject == null ? null : dataObject.FieldPropertyValue(propName, "calendar-viewmode");
        if ("day".equalsIgnoreCase(mode))
            return Day;
        if ("week".equalsIgnoreCase(mode))
            return Week;
        return Month;
    }
}
