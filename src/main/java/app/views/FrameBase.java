/*
 * Declares an empty abstract base class with no fields or methods.
 */
package app.views;

public abstract class FrameBase
{
}
