package com.pelvera.android.calendarview;

/**
 * Strings of the calendar view, pinned in res/values/public.xml.
 */
public abstract class StringIds {
    public static int weekLabel = 2131887053;
}
