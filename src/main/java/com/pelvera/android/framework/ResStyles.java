package com.pelvera.android.framework;

/**
 * Style resource ids, pinned in res/values/public.xml. Fields are non-final, like the other
 * resource tables.
 */
public abstract class ResStyles {

    public static int dialog_animation=2132017152;
}
