package model;

import com.pelvera.interfaces.IXoneObject;

import java.util.Calendar;

/**
 * One event of a calendar page: the row object it comes from, its day (time cleared), its start
 * and end, and the text it shows.
 */
public final class CalendarEventItem {
    public final IXoneObject item;
    public final Calendar date;
    public final Calendar start;
    public final Calendar end;
    public final String title;

    public CalendarEventItem(IXoneObject item, Calendar date, Calendar start, Calendar end, String title) {
        this.item = item;
        this.date = date;
        this.start = start;
        this.end = end;
        this.title = title;
    }

    public Calendar getDate() {
        return date;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public IXoneObject getItem() {
        return item;
    }
}
