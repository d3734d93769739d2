/*
 * Adds nothing to SelectableSource; it only gives that contract another name.
 */
package activitysupport;

public interface StyleSheetHolder extends SelectableSource
{
}
