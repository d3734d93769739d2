/*
 * Mutable static mode numbers: MODE_SINGLE is 1 and MODE_MULTI is 2.
 */
package activitysupport;

public abstract class Modes {
    public static int MODE_SINGLE = 1;
    public static int MODE_MULTI = 2;
}
