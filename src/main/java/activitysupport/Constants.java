/*
 * Shared mutable int settings: DEFAULT_VALUE starts at the int default of 0, and ENABLED_VALUE
 * starts at 1.
 */
package activitysupport;

public abstract class Constants {
    public static int DEFAULT_VALUE;
    public static int ENABLED_VALUE = 1;
}
