/*
 * Holds one public, mutable static integer resource id.
 */
package app.script;

public abstract class ScriptResources {
    public static int resId = 2131886166;
}
