/*
 * Drives the app from logon to the menu's Agenda entry and checks the calendar screen it opens.
 * openAgenda logs on, clicks the item whose text is Agenda and waits until a
 * MainCalendarViewActivity is on top with its calendar view inflated and loading() false; both
 * tests start from it. loading() is true while a live thread named XoneCalendarDataThread exists.
 * The first test pages back to a target month one previous-button click at a time, waiting out
 * each load, then flattens the adapter's events by day. The second posts message code 700 to the
 * activity's handler and waits for an AlertDialog showing its text.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvera.android.calendarview.CalendarEvent;
import com.pelvera.android.calendarview.CalendarView;
import com.pelvera.android.calendarview.ViewIds;
import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.ResIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** A collection whose viewmode is calendar opens from the main menu as a calendar of its records by date. */
@RunWith(RobolectricTestRunner.class)
public class MainCalendarViewActivityTest {

    /** Whether a calendar page is still loading its records. */
    static boolean loading() {
        // Scans every thread the JVM reports and is true while any live one bears exactly this
        // name; nothing else is checked, so with no such thread every wait on !loading() ends at
        // once.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && "XoneCalendarDataThread".equals(t.getName()));
    }

    /** Logs on and opens the menu's Agenda: its calendar, loaded. */
    static Host openAgenda() throws InterruptedException {
        Host host = MainEntryTest.logOn();
        ViewGroup menu = host.top().findViewById(ResIds.main_menu_view);
        AdapterView<?> items = (AdapterView<?>) menu.getChildAt(0);
        // The item's index among the menu's texts is used both as the list child index and as the
        // adapter position, which assumes the texts come in the same order as the list's children.
        int agenda = MainEntryTest.texts(menu).indexOf("Agenda");
        // The menu's texts are the failure message, so a missing Agenda entry shows what the menu
        // held instead.
        assertTrue(MainEntryTest.texts(menu).toString(), agenda >= 0);
        items.performItemClick(items.getChildAt(agenda), agenda, agenda);
        // All three conditions must hold together within 10000 ms, so the events are never read
        // while the first page is still loading.
        assertTrue("calendar", host.runUntil(h -> h.top() instanceof MainCalendarViewActivity
                && h.top().findViewById(ResIds.calendarView) != null && !loading(), 10000));
        return host;
    }

    @Test
    public void theMenusAgendaShowsTheRecordsOnTheirDates() throws Exception {
        Host host = openAgenda();

        // Carla Ruiz joined on 20 January 2025: go back month by month to it, as a user does.
        CalendarView calendar = host.top().findViewById(ResIds.calendarView);
        Calendar now = Calendar.getInstance();
        // Counts calendar months as year * 12 + month on each side; for example, if now is month
        // index 2 of the year after the target year, the result is (Y + 1) * 12 + 2 - (Y * 12 + 0)
        // = 14 clicks, and 0 when now is the target month.
        int months = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (2025 * 12 + Calendar.JANUARY);
        for (int i = 0; i < months; i++) {
            calendar.findViewById(ViewIds.previousButton).performClick();
            // Each click starts a new page load; waiting for it before the next click means the
            // last page is read only after its own load ends.
            assertTrue("month loaded", host.runUntil(h -> !loading(), 10000));
        }
        // The current page's tag holds the Calendar of the month it shows; only the month field is
        // compared, not the year.
        assertEquals(Calendar.JANUARY, ((Calendar) calendar.animator.getCurrentPage().getTag()).get(Calendar.MONTH));

        List<String> shown = new ArrayList<>();
        // getEventsByDate is read through raw types and cast per entry: each key is a day's
        // Calendar and each value a list of CalendarEvent.
        for (Map.Entry<?, ?> day : ((Map<?, ?>) calendar.adapter.getEventsByDate()).entrySet()) {
            Calendar date = (Calendar) day.getKey();
            for (Object event : (List<?>) day.getValue()) {
                // Calendar months are zero-based, hence the + 1; each entry prints as
                // year-month-day and then the title, with no zero padding.
                shown.add(date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-"
                        + date.get(Calendar.DAY_OF_MONTH) + " " + ((CalendarEvent) event).getTitle());
            }
        }
        // The whole page must hold exactly one event, in the map's iteration order.
        assertEquals("[2025-1-20 Carla Ruiz]", shown.toString());
    }

    /** A message that the calendar asks to show (700) shows its text in its dialog, the first one too. */
    @Test
    public void theCalendarsFirstMessageShowsItsText() throws Exception {
        Host host = openAgenda();
        // obtainMessage binds the message to the activity's handler, so sendToTarget below
        // delivers it there.
        Message message = ((MainCalendarViewActivity) host.top()).messageHandler.obtainMessage(700);
        message.getData().putInt("code", 1);
        message.getData().putString("title", "Agenda");
        message.getData().putString("message", "Sin citas este mes");
        message.sendToTarget();
        // Waits for the latest dialog to be an AlertDialog whose message view holds the text;
        // contentEquals compares the CharSequence from getText without converting it.
        assertTrue(host.runUntil(h -> Host.dialog() instanceof AlertDialog && "Sin citas este mes".contentEquals(
                ((TextView) Host.dialog().findViewById(android.R.id.message)).getText()), 5000));
    }
}
