/*
 * Four mutable int fields, a through d, with consecutive values.
 */
package com.pelvera.android.framework;

public abstract class ResColors {

    public static int a=2131689472;
    public static int b=2131689473;
    public static int c=2131689474;
    public static int d=2131689475;

}
