package com.pelvera.android.framework;

/**
 * Resource ID holder. The field is non-final, so it is not a compile-time constant.
 */
public abstract class ResDimens {

    public static int a=2131099767;

    // Named ids, pinned in res/values/public.xml.
    public static int modalBackground=2131099768;
}
