/*
 * Tracks one executing Rhino function or script for the debugger, receiving the engine's enter,
 * line-change, exception, debugger-statement and exit callbacks. Each callback either records
 * state (activation, this object, current line) or hands control to DebugSession.breakAt with this
 * frame. onEnter pushes the frame onto the per-context DebugContextData and onExit pops it, so the
 * stepping check in onLineChange compares against the depth of that shared stack. The breakpoint
 * flags are the ScriptSource's own array, so breakpoints set on the script reach frames already
 * running.
 */
package app.debug;

import android.text.TextUtils;

import logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class DebugFrame implements org.mozilla.javascript.debug.DebugFrame {
    public final DebugSession debugger;
    public final DebugContextData state;
    public final FunctionSource function;
    /**
     * Same array ScriptSource.getBreakpoints returns, indexed directly by line number;
     * onLineChange reads it on every line.
     */
    public final boolean[] breakable;
    public Scriptable activation;
    public Scriptable thisObject;
    /**
     * Starts at the function's first line and is overwritten by each onLineChange.
     */
    public int lineNumber;

    public DebugFrame(Context cx, DebugSession debugger, FunctionSource fnOrScript) {
        this.debugger = debugger;
        state = DebugContextData.forContext(cx);
        function = fnOrScript;
        ScriptSource script = fnOrScript.getScript();
        breakable = script.getBreakpoints();
        lineNumber = fnOrScript.getFirstLine();
    }

    /**
     * Subtracts one because ScriptSource keeps the text in a list whose index 0 holds the first
     * line read; returns null when there is no function or script.
     */
    public static String sourceLineText(FunctionSource fnOrScript, int lineNumber) {
        if (fnOrScript == null) return null;
        ScriptSource script = fnOrScript.getScript();
        return script == null ? null : script.getSourceLine(lineNumber - 1);
    }

    public static String sourceNameOf(FunctionSource fnOrScript) {
        if (fnOrScript == null) return null;
        ScriptSource script = fnOrScript.getScript();
        return script == null ? null : script.getFileName();
    }

    @Override
    public void onEnter(Context ctx, Scriptable activation, Scriptable thisObject, Object[] args) {
        // Pushed before any break, so the debugger sees this frame on top of the context stack
        // while paused here.
        state.pushFrame(this);
        this.activation = activation;
        this.thisObject = thisObject;
        if (debugger.isInterrupted()) {
            debugger.breakAt(this, ctx);
        }
    }

    @Override
    public void onExceptionThrown(Context cx, Throwable ex) {
        debugger.onException(cx, ex, this);
    }

    @Override
    public void onDebuggerStatement(Context cx) {
        debugger.breakAt(this, cx);
    }

    @Override
    public void onExit(Context cx, boolean byThrow, Object resultOrException) {
        // Pauses on a normal return while the debugger is active, then pops; popping after the
        // break keeps this frame on the stack during that pause.
        if (debugger.isActive() && !byThrow) {
            debugger.breakAt(this, cx);
        }
        state.popFrame();
    }

    @Override
    public void onLineChange(Context ctx, int lineNumber) {
        this.lineNumber = lineNumber;
        // Tracing runs for every line change, before any breakpoint check.
        if (function != null && function.getScript() != null) {
            Logger.traceLine(sourceNameOf(function), sourceLineText(function, this.lineNumber), this.lineNumber);
        }
        // A set breakpoint or a pending stop request skips this block and breaks; otherwise only
        // an active step may break.
        if (!breakable[lineNumber] && !debugger.isStopRequested()) {
            boolean shouldBreak = state.isStepping();
            // A non-negative step depth limits the step to frames no deeper than it: with depth 2,
            // a line in a callee at frame count 3 is passed over, and the next line back at count
            // 2 breaks. Depth -1 breaks on the next line.
            if (shouldBreak && state.getStepDepth() >= 0) {
                shouldBreak = state.getFrameCount() <= state.getStepDepth();
            }
            if (!shouldBreak) {
                return;
            }
            // The step is used up before breaking, so later lines run on until a new step or a
            // breakpoint.
            state.setStepDepth(-1);
            state.setStepping(false);
        }
        debugger.breakAt(this, ctx);
    }

    public DebugContextData getState() {
        return state;
    }

    /**
     * Unlike getFunctionNameOrEmpty, dereferences function without a null check.
     */
    public String getFunctionName() {
        return function.getFunctionName();
    }

    public String getFunctionNameOrEmpty() {
        if (function == null) return "";
        String name = function.getFunctionName();
        // Maps both null and empty names to an empty string.
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public Scriptable getActivation() {
        return activation;
    }

    public ScriptSource getScript() {
        return function.getScript();
    }

    public Scriptable getThisObject() {
        return thisObject;
    }

    /**
     * Reads getSourceName, the same field getFileName returns; throws NullPointerException if
     * function or its script is null, cases getSourceUrlOrEmpty turns into "".
     */
    public String getSourceUrl() {
        return function.getScript().getSourceName();
    }

    public String getSourceUrlOrEmpty() {
        if (function == null) return "";
        ScriptSource script = function.getScript();
        if (script == null) return "";
        String name = script.getSourceName();
        return name == null ? "" : name;
    }

    public Object getActivationObject() {
        return activation;
    }

    public Object getThisObjectValue() {
        return thisObject;
    }
}
