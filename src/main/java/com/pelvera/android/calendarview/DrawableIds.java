package com.pelvera.android.calendarview;

/**
 * Drawables of the calendar view's header buttons, pinned in res/values/public.xml.
 */
public abstract class DrawableIds {
    public static int activeMode = 2131230912;
    public static int dayWeekMode = 2131230906;
    public static int defaultAction = 2131230910;
    public static int monthMode = 2131230911;
}
