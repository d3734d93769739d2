package com.pelvera.android.calendarview;

/**
 * Drawables of the calendar view's header buttons, pinned in res/values/public.xml.
 */
public abstract class DrawableIds {
    public static int activeMode = 2131231154;
    public static int dayWeekMode = 2131231155;
    public static int defaultAction = 2131231156;
    public static int monthMode = 2131231157;
}
