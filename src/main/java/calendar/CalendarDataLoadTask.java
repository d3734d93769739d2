/*
 * Runs on a worker thread through AsyncTask2, filling the cell adapter row by row instead of
 * returning the events. It empties the adapter, loads the whole collection if needed, and then
 * expands each row into one event per day. A row is skipped when it has no readable start date.
 */
package calendar;

import android.graphics.Typeface;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import async.AsyncTask2;
import calendar.adapter.CalendarCellAdapter;
import config.ConfigSource;
import model.CalendarEventItem;
import utils.CalendarUtils;

/**
 * Loads the events of a calendar page in the background: the rows of the page's collection
 * (already filtered to the page's dates), up to the limit, each one an event on every day from
 * its date field to its date-to field, titled with its first shown property. The events reach
 * the page's cell adapter as they are read.
 */
public final class CalendarDataLoadTask implements AsyncTask2 {
    /**
     * Upper bound on the days one row can fill. A date-to years after the start still stops at 366
     * events.
     */
    private static final int MAX_EVENT_DAYS = 366;

    public final CalendarCellAdapter adapter;
    public final IXoneCollection collection;
    public final Object parent;
    public final List<ConfigSource> properties;
    public final String dateField;
    public final String dateToField;
    public final int height;
    public final int limit;
    public final Typeface typeface;

    public CalendarDataLoadTask(CalendarCellAdapter adapter, IXoneCollection collection, Object parent, List<ConfigSource> properties,
                                String dateField, String dateToField, int height, int limit, Typeface typeface) {
        this.adapter = adapter;
        this.collection = collection;
        this.parent = parent;
        this.properties = properties;
        this.dateField = dateField;
        this.dateToField = dateToField;
        this.height = height;
        this.limit = limit;
        this.typeface = typeface;
    }

    @Override
    public Object call() {
        // Cleared first so events from an earlier load do not stay next to the new ones.
        adapter.clear();
        if (!collection.getFull())
            collection.LoadAll();
        int count = collection.getCount();
        // A limit of zero or less reads every row; 50 rows with limit 10 reads 10.
        if (limit > 0)
            count = Math.min(count, limit);
        // Checked before each row, so an interrupted worker, which AsyncTaskHelper reports as
        // cancelled, stops adding events.
        for (int i = 0; i < count && !Thread.currentThread().isInterrupted(); i++) {
            IXoneObject row = collection.get(i);
            Calendar start = toCalendar(row.GetPropertyValue(dateField));
            if (start == null)
                continue;
            // An empty date-to field name or an unreadable value leaves end null, which ends the
            // day loop after the first day.
            Calendar end = dateToField == null || dateToField.isEmpty() ? null : toCalendar(row.GetPropertyValue(dateToField));
            String title = title(row);
            // Cloned so that clearing the time does not change start, which each event keeps with
            // its time of day.
            Calendar day = (Calendar) start.clone();
            CalendarUtils.clearTime(day);
            // Start day 1 10:00 and end day 3 09:00: days 1, 2 and 3 at midnight are added, since
            // day 3 00:00 is not after the end; day 4 is, so the loop stops.
            for (int n = 0; n < MAX_EVENT_DAYS; n++) {
                adapter.addEvent(new CalendarEventItem(row, (Calendar) day.clone(), start, end, title));
                day.add(Calendar.DAY_OF_YEAR, 1);
                if (end == null || day.after(end))
                    break;
            }
        }
        return null;
    }

    /**
     * Date fields are skipped; the first property with a non-null value gives the title, else "".
     */
    private String title(IXoneObject row) {
        if (properties != null) {
            for (ConfigSource property : properties) {
                if (property.getName().equals(dateField) || property.getName().equals(dateToField))
                    continue;
                Object value = row.GetPropertyValue(property.getName());
                if (value != null)
                    return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * Calendars are cloned and Dates are converted in the default time zone; other types go to
     * CalendarUtils.
     */
    private static Calendar toCalendar(Object value) {
        if (value == null)
            return null;
        if (value instanceof Calendar)
            return (Calendar) ((Calendar) value).clone();
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar;
        }
        return CalendarUtils.toCalendar(value);
    }
}
