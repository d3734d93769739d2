/*
 * Debugger entry point that is told of loaded sources and supplies a listener for each frame.
 */
package app.script.debug;

import org.mozilla.javascript.Context;

public interface ScriptDebugger {

    void onSourceLoaded(Context cx, ScriptFrameInfo frame, String source);

    ScriptDebugListener getFrame(Context cx, ScriptFrameInfo frame);
}
