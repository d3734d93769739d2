/*
 * Runs script code: it invokes a method or a named function with arguments, optionally waiting, or
 * executes source text.
 */
package activitysupport;

public interface ScriptInvoker
{
    void invokeMethod(final Object objects[], boolean wait);

    void executeScript(final String script, final String callLocation, boolean blnSensitive);

    void invokeFunction(final String strFunctionName, final Object objects[], final boolean wait);
}
