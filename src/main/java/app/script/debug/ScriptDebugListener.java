/*
 * Per-frame Rhino debug hooks, called as a frame is entered or left, moves to a new line, calls a
 * function or throws.
 */
package app.script.debug;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public interface ScriptDebugListener {

    void onLineChange(Context cx, int lineAt);

    void onExceptionThrown(Context cx, Throwable ex);

    void onFrameEnter(Context cx);

    void onFrameExit(Context cx, boolean byThrow, Object resultOrException);

    void onFunctionCall(Context cx, Scriptable fn, Scriptable thisObj, Object[] args);

}
