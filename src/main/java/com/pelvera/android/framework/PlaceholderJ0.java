/*
 * Empty abstract class with no members; it cannot be instantiated itself.
 */
package com.pelvera.android.framework;

public abstract class PlaceholderJ0 {
}
