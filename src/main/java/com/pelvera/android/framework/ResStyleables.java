/*
 * Holds a one-element int array a and an int b left at 0.
 */
package com.pelvera.android.framework;

public abstract class ResStyleables {
    public static int b;
    public static int[] a={2130969316};
}
