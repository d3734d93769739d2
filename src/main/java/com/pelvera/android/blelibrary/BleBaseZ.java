/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package com.pelvera.android.blelibrary;

public abstract class BleBaseZ {}
