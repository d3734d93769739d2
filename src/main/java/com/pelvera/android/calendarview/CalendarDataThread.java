/*
 * Fills a map from day to event list by reading items from an IXoneCollection on a background
 * thread; each key is a Calendar with its time cleared, and each value is a List of CalendarEvent.
 * run first empties the map, then uses the collection's "loadall" property to choose between two
 * loaders: loadAllItems walks items by index, and browseItems walks them with a browse cursor.
 * Both loaders first find which properties carry calendar roles through collectPropertyNames, and
 * they pass that map to each event they create. Progress goes to the handler as code 404, with a
 * new message dropped while one is still pending, and code 405 marks the end of a load that was
 * not interrupted. Both loaders stop early on interruption, or after maxItems items when maxItems
 * is positive.
 */
package com.pelvera.android.calendarview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;

import utils.CalendarUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CalendarDataThread extends Thread {
    /**
     * Passed unchanged to every CalendarEvent this thread creates.
     */
    public final List events;
    public final Handler handler;
    public final int calendarId;
    public final IXoneCollection collection;
    /**
     * Keys are day Calendars with their time cleared, and values are Lists of CalendarEvent for
     * that day.
     */
    public final Map eventsByDate;
    public final String propertyName;
    public final String dateProperty;
    public final int maxItems;

    /**
     * A maxItems above zero caps how many items are read, while zero or less means no cap.
     */
    public CalendarDataThread(Handler handler, int calendarId, IXoneCollection collection, List events, Map eventsByDate, String dateProperty, int maxItems) {
        super("XoneCalendarDataThread");
        this.handler = handler;
        this.calendarId = calendarId;
        this.collection = collection;
        this.events = events;
        this.eventsByDate = eventsByDate;
        this.dateProperty = dateProperty;
        this.maxItems = maxItems;
        this.propertyName = null;
    }

    /**
     * Same as the other constructor with maxItems 0, so neither loader caps the item count.
     */
    public CalendarDataThread(Handler handler, int calendarId, IXoneCollection collection, List events, Map eventsByDate, String dateProperty) {
        super("XoneCalendarDataThread");
        this.handler = handler;
        this.calendarId = calendarId;
        this.collection = collection;
        this.events = events;
        this.eventsByDate = eventsByDate;
        this.dateProperty = dateProperty;
        this.propertyName = null;
        this.maxItems = 0;
    }

    /**
     * Empties every day list before dropping the keys, so any code still holding one of those List
     * objects also sees it emptied.
     */
    public final void clearEvents() {
        if (eventsByDate.isEmpty()) return;

        for (Object almEvents : eventsByDate.values()) {
            List alEvents = (List) almEvents;
            alEvents.clear();
        }
        eventsByDate.clear();
    }

    /**
     * Maps each requested role name to the collection properties whose field attribute of that
     * name reads as true, joining several with ";". For example, if properties "start" and "begin"
     * both set datefrom, the entry becomes datefrom -> "start;begin". Roles that no property sets
     * are absent, and any exception is rethrown wrapped by ExceptionWrapper.wrap.
     */
    public final Map collectPropertyNames(String... fieldNames) {
        try {
            Map collProps = new HashMap();
            int fieldCount = collection.getPropertyCount();

            for (int pIdx = 0; pIdx < fieldCount; pIdx++) {
                String collPropName = collection.PropertyName(pIdx);

                for (String field : fieldNames) {
                    boolean calendarProperty = StringUtils.toBoolean(collection.FieldPropertyValue(collPropName, field), false);

                    if (calendarProperty) {
                        collProps.put(field, collProps.containsKey(field) ? collProps.get(field) + ";" + collPropName : collPropName);
                    }
                }
            }

            return collProps;
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Dateless items are skipped but still advance i, so the cap counts them too. With maxItems
     * 10, the loop stops at the first dated item at index 9 or later.
     */
    public final void loadAllItems() {
        if (collection == null) {
            throw new IllegalArgumentException("Empty data collection argument");
        }
        Map collProps = collectPropertyNames("datefrom", "dateto", "timeto", "timefrom", "duration",
                "allday", "calendar-tooltip", "subject", "calendar-place", "calendar-description");

        for (int i = 0; i < collection.getCount(); i++) {
            Object objInitialDate = collection.get(i).get(dateProperty);
            Calendar initialDate = CalendarUtils.toCalendar(objInitialDate);

            // Clearing the time makes every item on the same day produce an equal Calendar key.
            CalendarUtils.clearTime(initialDate);
            if (isInterrupted()) {
                break;
            }

            if (initialDate != null) {
                List alEvents = (List) eventsByDate.get(initialDate);
                // Load the corresponding events
                if (alEvents == null) {
                    alEvents = new ArrayList();
                }

                alEvents.add(new CalendarEvent(calendarId, collection.get(i), events, collProps, 2));
                // The put matters for a newly created list; for an existing list it stores the
                // same object again.
                eventsByDate.put(initialDate, alEvents);

                // Sent after each added event, and dropped by sendProgress while an earlier 404 is
                // still queued.
                sendProgress(404);

                if (isInterrupted()) {
                    break;
                }

                // The stop is checked after adding, so maxItems 10 loads indexes 0 to 9.
                if ((maxItems > 0) && (i + 1 >= maxItems)) {
                    break;
                }
            }
        }
        collection.Clear();
    }

    /**
     * Moves the browse cursor from StartBrowse until getCurrentItem returns null, filing each
     * dated item under its day as loadAllItems does. count goes up for every visited item, dated
     * or not. Once the try block is entered, the finally block runs EndBrowse on every exit,
     * including the early returns and wrapped exceptions.
     */
    public final void browseItems() {
        if (isInterrupted()) {
            return;
        }

        if (collection == null) {
            throw new IllegalArgumentException("Empty data collection argument");
        }

        try {
            Map collProps = collectPropertyNames("datefrom", "dateto", "timeto", "timefrom", "duration",
                    "allday", "calendar-tooltip", "subject", "calendar-place", "calendar-description");

            collection.StartBrowse();
            int count = 0;

            do {
                if (collection.getCurrentItem() == null) {
                    return;
                }
                Object objInitialDate = collection.getCurrentItem().get(dateProperty);
                Calendar initialDate = CalendarUtils.toCalendar(objInitialDate);

                CalendarUtils.clearTime(initialDate);

                if (initialDate != null) {
                    List alEvents = (List) eventsByDate.get(initialDate);
                    // Load the corresponding events
                    if (alEvents == null) {
                        alEvents = new ArrayList();
                    }

                    alEvents.add(new CalendarEvent(calendarId, collection.getCurrentItem(), events, collProps, 2));
                    eventsByDate.put(initialDate, alEvents);
                }

                if (isInterrupted()) {
                    return;
                }
                // The cursor advances before progress is sent and before the next interrupt check.
                collection.MoveNext();
                sendProgress(404);
                if (isInterrupted()) {
                    break;
                }
                // The check runs after counting, so maxItems 10 allows up to 10 items.
                count++;
            } while ((maxItems <= 0) || (count < maxItems));
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            collection.EndBrowse();
        }
    }

    /**
     * Does nothing without a handler. Because a pending message with the same code suppresses a
     * new one, at most one message per code waits in the queue at a time.
     */
    public final void sendProgress(int what) {
        if (handler == null) {
            return;
        }
        if (handler.hasMessages(what)) {
            // Skip while a message of this kind is still pending
            return;
        }

        final Message msg = handler.obtainMessage(what);

        if (TextUtils.isEmpty(propertyName)) {
            Bundle b = new Bundle();
            b.putString("prop", propertyName);
            msg.setData(b);
        }
        handler.sendMessage(msg);
    }

    /**
     * A null collection only clears the map and returns before the inner try, so no 405 is sent in
     * that case. Otherwise the finally block sends 405 unless the thread was interrupted, even
     * when loading threw; the exception is then printed and swallowed.
     */
    @Override
    public void run() {
        try {
            if (collection == null) {
                clearEvents();
                return;
            }
            try {
                clearEvents();
                if (isInterrupted()) {
                    return;
                }

                // The property is read as a boolean that defaults to false; when false, the
                // collection is cleared before browsing.
                if (StringUtils.toBoolean(collection.CollPropertyValue("loadall"), false)) {
                    loadAllItems();
                } else {
                    collection.Clear();
                    browseItems();
                }
            } finally {
                if (!isInterrupted()) {
                    sendProgress(405);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
