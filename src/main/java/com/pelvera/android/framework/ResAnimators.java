/*
 * Holds one mutable int field a, read at each use, not inlined.
 */
package com.pelvera.android.framework;

public abstract class ResAnimators {

    public static int a=2131820564;

}
