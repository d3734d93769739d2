/*
 * Connects debugger protocol commands to the JavaScript engine's ScriptDebugController. dispatch
 * maps each DebugAction to one method. Most methods fetch the controller again from
 * XOneJavascript.getEngineState() and do nothing when it is null, so commands sent before the
 * engine exists are dropped. Apart from setBreakpoints' argument checks, every command method
 * returns a new argument-less ExtrasResponse. startDebugging restarts the engine and registers
 * sendToClient as the "ws" listener, which forwards controller messages to the host's request
 * client; endDebugging removes that listener, clears breakpoints and messages, and releases the
 * engine.
 */
package app.debugger;

import androidx.annotation.NonNull;

import app.response.ExtrasResponse;

import com.pelvera.android.javascript.XOneJavascript;

import util.JsonUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import activitysupport.ScriptDebugController;
import activitysupport.StepAction;
import activitysupport.AppContext;
import activitysupport.RequestClient;
import debug.protocol.DebugAction;

public final class DebugBridge {
    /**
     * Host used to start the engine and to reach the RequestClient that sendToClient writes to.
     */
    public final AppContext debugHost;

    public DebugBridge(AppContext debugHost){

        this.debugHost = debugHost;
    }


    public final void clearBreakpoints() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return;
        }
        controller.clearAllBreakpoints();
    }


    public final ExtrasResponse addBreakpoint(JSONObject obj) {
        String source = JsonUtils.optString(obj,"source");
        // A missing "line" becomes -1 and is passed to the controller unchanged; only
        // setBreakpoints filters out -1.
        int line  = JsonUtils.optInt(obj, "line", -1);
        boolean strict = JsonUtils.optBoolean(obj, "strict", false);
        setBreakpoint(source,strict,line);

        return new ExtrasResponse();
    }

    public final void setBreakpoint(@NonNull String source, boolean strict, int line) {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return;
        }
        controller.setBreakpoint(source,strict,line);

    }

    /**
     * Posts the raw protocol message to the controller; evalExpression, expandObject and inspect
     * each follow it with flush.
     */
    public final void sendEval(JSONObject message) {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return;
        }
        controller.postMessage(message);
    }

    public final void flush() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return;
        }
        controller.flushMessages();
    }

    public final void resetDebugger() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return;
        }
        controller.clearMessages();
    }

    @NonNull
    public final ExtrasResponse breakExecution() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return new ExtrasResponse();
        }
        controller.requestStop();
        return new ExtrasResponse();
    }
    @NonNull
    public final ExtrasResponse setBreakpoints(JSONObject obj) {
        // "breakpoints" maps each source name to an array of line numbers, e.g. {"a.js":[3,10]}
        // yields two breakpoints in a.js. A missing object throws before any existing breakpoint
        // is cleared.
        JSONObject may = JsonUtils.optJSONObject(obj,"breakpoints");
        if (may == null){
            throw new IllegalArgumentException("Empty breakpoints object");
        }

        // One strict flag applies to every breakpoint in the batch.
        boolean strict = JsonUtils.optBoolean(obj, "strict", false);

        // Clear all breakpoints
        clearBreakpoints();

        // And recreate them
        Iterator<String> keys = may.keys();
        while (keys.hasNext()){
            String nextKey = keys.next();
            JSONArray jsonLines = JsonUtils.optJSONArray(may, nextKey);
            // This throw happens after clearBreakpoints and after earlier keys were set, so the
            // controller keeps only a partial set.
            if (jsonLines == null){
                throw new IllegalArgumentException("Empty jsonArray object");
            }
            for (int iLine = 0; iLine < jsonLines.length(); iLine++){
                // Entries read as the fallback -1 are skipped rather than set as line -1.
                int lineNumber = JsonUtils.optArrayInt(jsonLines,iLine,-1);
                if (lineNumber != -1){
                    setBreakpoint(nextKey,strict,lineNumber);
                }
            }
        }
        return new ExtrasResponse();
    }

    @NonNull
    public final ExtrasResponse endDebugging() {
        // If engine is not running, just return
        if (XOneJavascript.findEngine(null, false) == null){
            return new ExtrasResponse();
        }

        // Release all debug engines
        clearBreakpoints();
        resetDebugger();
        removeListener();

        // Looked up again after cleanup; releaseEngine runs whether or not a controller was found.
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller != null){
            controller.resume();
        }
        XOneJavascript.releaseEngine();

        return new ExtrasResponse();
    }

    public final void removeListener() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return ;
        }
        controller.removeListener("ws");
    }

    @NonNull
    public final ExtrasResponse evalExpression(JSONObject obj) {
        sendEval(obj);
        flush();
        return new ExtrasResponse();
    }

    @NonNull
    public final ExtrasResponse expandObject(JSONObject obj) {
        sendEval(obj);
        flush();
        return new ExtrasResponse();
    }

    @NonNull
    public final ExtrasResponse inspect(JSONObject obj) {
        sendEval(obj);
        flush();
        return new ExtrasResponse();
    }

    @NonNull
    public final ExtrasResponse removeBreakpoint(JSONObject obj) {
        String source = JsonUtils.optString(obj, "source");
        int line = JsonUtils.optInt(obj, "line", -1);
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return new ExtrasResponse();
        }
        controller.removeBreakpoint(source, line);
        return new ExtrasResponse();
    }
    @NonNull
    public final ExtrasResponse resume() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return new ExtrasResponse();
        }
        controller.resume();
        return new ExtrasResponse();
    }
    @NonNull
    public final ExtrasResponse startDebugging() {

        // If engine is already started, end it
        endDebugging();
        // Start engine
        XOneJavascript.startEngine(debugHost);
        // Clears any "ws" listener on the new controller, so addListener below meets no existing
        // entry under that name.
        removeListener();

        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller != null){
            controller.addListener("ws", this::sendToClient);
        }

        return new ExtrasResponse();
    }

    /**
     * Listener target: wraps each controller message in an ExtrasResponse and hands it to the
     * host's RequestClient; the message is dropped when the host has no request queue.
     */
    public final void sendToClient(JSONObject message) {
        RequestClient client = this.debugHost.getRequestQueue();
        if (client == null) {
            return;
        }
        client.withErrorHandler(new ExtrasResponse(message));
    }

    @NonNull
    public final ExtrasResponse stepInto() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return new ExtrasResponse();
        }
        controller.step(StepAction.StepInto);
        return new ExtrasResponse();
    }
    @NonNull
    public final ExtrasResponse stepOut() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return new ExtrasResponse();
        }
        controller.step(StepAction.StepOut);
        return new ExtrasResponse();
    }

    @NonNull
    public final ExtrasResponse stepOver() {
        ScriptDebugController controller = XOneJavascript.getEngineState();
        if (controller == null){
            return new ExtrasResponse();
        }
        controller.step(StepAction.StepOver);
        return new ExtrasResponse();
    }

    @NonNull
    public ExtrasResponse dispatch(JSONObject obj, DebugAction protocolCommand) {
        // A null protocolCommand throws NullPointerException from the switch itself; enum values
        // with no case reach the IllegalArgumentException below.
        switch (protocolCommand) {
            case AddBreakpoint:
                return addBreakpoint(obj);
            case RemoveBreakpoint:
                return removeBreakpoint(obj);
            case Breakpoints:
                return setBreakpoints(obj);
            case Break:
                return breakExecution();
            case Go:
                return resume();
            case End:
                return endDebugging();
            case Eval:
                return evalExpression(obj);
            case Expand:
                return expandObject(obj);
            case Inspect:
                return inspect(obj);
            case Init:
                return startDebugging();
            case StepInto:
                return stepInto();
            case StepOut:
                return stepOut();
            case StepOver:
                return stepOver();
        }
        throw new IllegalArgumentException("Invalid debug action " + protocolCommand);
    }
}
