package com.pelvera.android.calendarview;

/**
 * View ids of the calendar view's pages and header, pinned in res/values/public.xml. Fields are
 * non-final, like the other resource tables.
 */
public abstract class ViewIds {
    public static int eventsGrid = 2131428384;
    public static int animator = 2131428385;
    public static int addButton = 2131428386;
    public static int addButtonLayout = 2131428387;
    public static int compactLayout = 2131428388;
    public static int dayWeekButton = 2131428389;
    public static int header = 2131428390;
    public static int monthButton = 2131428391;
    public static int nextButton = 2131428392;
    public static int previousButton = 2131428393;
    public static int title = 2131428394;
    public static int titleCompact = 2131428395;
}
