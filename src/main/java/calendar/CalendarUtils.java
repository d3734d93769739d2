/*
 * Adds an event to the device calendar, either directly through CalendarContract or, when calendar
 * permissions are missing, by opening the system event editor. addEvent picks the path with
 * hasCalendarPermission. insertEvent takes a calendar from getPrimaryCalendarId and inserts the
 * bundle's start, end, title and description, while startEditIntent passes the same values as
 * intent extras. Both paths read the bundle under the CalendarContract.Events column names.
 */
package calendar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.TimeZone;

public abstract class CalendarUtils {
	
	public static final Uri EVENTS_URI;
    public static final Uri CALENDARS_URI;
    
    static {
        EVENTS_URI = Uri.parse("content://calendar/events");
        CALENDARS_URI = Uri.parse("content://calendar/calendars");
    }
    
    // Inserts the event directly when calendar permissions are granted, otherwise opens the event editor
    public static long addEvent(Context context, Bundle eventData) {
    	long result = 0;

		// The result is the new event's id, or 1 when the editor was opened, because
		// startEditIntent always returns 1.
		if (hasCalendarPermission(context))
			result = insertEvent(context, eventData);
		else
			result = startEditIntent(context, eventData);
		return result;
	}
	
	public static boolean hasCalendarPermission(Context context) {
		context = context.getApplicationContext();
        // Before Android 6.0 these permissions are granted at install time, so no runtime check is
        // made; hasPermission needs this guard because checkSelfPermission requires API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
		// Both read and write permission must be granted.
		if (!hasPermission(context, Manifest.permission.READ_CALENDAR) || !hasPermission(context, Manifest.permission.WRITE_CALENDAR))
			return false;
		return true;
	}
	
    public static long insertEvent(Context context, Bundle data) {
        context = context.getApplicationContext();
		long calendarId = getPrimaryCalendarId(context);
		ContentValues eventValues = new ContentValues();
		eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		// Bundle.getLong yields 0 for a missing key, so a missing time becomes the epoch; the
		// event is always timed and uses the device's default time zone.
		eventValues.put(CalendarContract.Events.DTSTART, data.getLong(CalendarContract.Events.DTSTART));
		eventValues.put(CalendarContract.Events.DTEND, data.getLong(CalendarContract.Events.DTEND));
		eventValues.put(CalendarContract.Events.TITLE, data.getString(CalendarContract.Events.TITLE));
		eventValues.put(CalendarContract.Events.DESCRIPTION, data.getString(CalendarContract.Events.DESCRIPTION));
		eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		eventValues.put(CalendarContract.Events.ALL_DAY, false);

		Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, eventValues);
		if (uri == null)
			throw new NullPointerException("Cannot obtain newly added calendar item URI");

		// The returned URI ends in the new row id, so for example .../events/42 gives 42.
		String entryID = uri.getLastPathSegment();
		if (TextUtils.isEmpty(entryID))
			throw new NullPointerException("Cannot obtain newly added calendar item ID");

		return Long.parseLong(entryID);
	}
    
    public static boolean hasPermission(Context context, String permission) {
        return (context.checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED);
    }
    
    public static long startEditIntent(Context context, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", extras.getLong(CalendarContract.Events.DTSTART));
        intent.putExtra("allDay", false);
        intent.putExtra("endTime", extras.getLong(CalendarContract.Events.DTEND));
        intent.putExtra("title", extras.getString(CalendarContract.Events.TITLE));
        intent.putExtra("description", extras.getString(CalendarContract.Events.DESCRIPTION));

        // An Activity starts the editor in its own task, while an Application context needs
        // FLAG_ACTIVITY_NEW_TASK; any other context starts nothing, and 1 is still returned.
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else if (context instanceof Application) {
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return 1;
    }
    
    
	// Returns the primary calendar, else the last one listed, or 1 when there is none
	public static long getPrimaryCalendarId(Context context) {
		final String[] CALENDAR_EVENT_PROJECTION = new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT,
				CalendarContract.Calendars.IS_PRIMARY };

		Cursor primaryCalendarCursor = context.getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_EVENT_PROJECTION, null, null, null);
		long calendarID = 0;
		if (primaryCalendarCursor != null) {
			try {
				if (primaryCalendarCursor.moveToFirst()) {
					do {
						// Columns 0 and 4 are _ID and IS_PRIMARY, following the projection order.
						// Each row overwrites calendarID, so when no row is primary the last row's
						// id remains.
						calendarID = primaryCalendarCursor.getLong(0);
						String isPrimary = primaryCalendarCursor.getString(4);
						if ("1".equals(isPrimary)) {
							break;
						}
					} while (primaryCalendarCursor.moveToNext());
				} else
					calendarID = 1;
			} finally {
				// The cursor is closed even when reading throws; an error from close is only
				// printed.
				try {
					primaryCalendarCursor.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else
			throw new NullPointerException("Cannot obtain calendar ID");

		return calendarID;
	}
}
