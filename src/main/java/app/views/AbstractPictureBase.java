/*
 * An empty abstract class with no members or behavior of its own.
 */
package app.views;

public abstract class AbstractPictureBase {}
