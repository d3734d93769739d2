package com.pelvera.android.framework;

/**
 * Resource ID holder. The field is non-final, so it is not a compile-time constant.
 */
public abstract class ResDimens {

    public static int a=2131099767;

}
