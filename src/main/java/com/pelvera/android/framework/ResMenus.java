package com.pelvera.android.framework;

/**
 * Menu resource ids, pinned in res/values/public.xml. Fields are non-final, like the other
 * resource tables.
 */
public abstract class ResMenus {

    public static int main_menu=2131755008;
}
