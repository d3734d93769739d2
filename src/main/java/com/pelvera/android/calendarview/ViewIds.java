package com.pelvera.android.calendarview;

/**
 * View ids of the calendar view's pages and header, pinned in res/values/public.xml. Fields are
 * non-final, like the other resource tables.
 */
public abstract class ViewIds {
    public static int eventsGrid = 2131428384;
    public static int animator = 2131428385;
    public static int addButton = 2131427469;
    public static int addButtonLayout = 2131427476;
    public static int compactLayout = 2131427477;
    public static int dayWeekButton = 2131427472;
    public static int header = 2131427772;
    public static int monthButton = 2131427473;
    public static int nextButton = 2131427470;
    public static int previousButton = 2131427471;
    public static int title = 2131427467;
    public static int titleCompact = 2131427468;
}
