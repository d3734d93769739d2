package com.pelvera.android.calendarview;

/**
 * Layouts of the calendar view, pinned in res/values/public.xml.
 */
public abstract class LayoutIds {
    public static int calendarHeader = 2131624167;
    public static int animatorPage = 2131624169;
}
