package activitysupport;

import org.json.JSONObject;

/**
 * Step commands may come through step(StepAction) or through the dedicated methods.
 */
public interface ScriptDebugController {
    void step(StepAction action);
    /** Drops the messages that wait to be handled. */
    void clearMessages();
    void stepInto();
    void stepOver();
    void resume();
    /** With strict true, a line without code throws instead of being logged. */
    void setBreakpoint(String fileName, boolean strict, int breakpointLine);
    void clearAllBreakpoints();
    void removeBreakpoint(String scriptName, int lineNumber);
    void removeListener(String key);
    /**
     * The callback receives every message that the debugger sends (pauses and replies), not a
     * return value.
     */
    void addListener(String key, JsonCallback callback);
    /** Queues a request (inspect, locals, globals, eval, expand); flushMessages answers it. */
    void postMessage(JSONObject message);

    /** Sends the messages that wait to go to the debugger. */
    void flushMessages();

    /** Stops the running script at its next line. */
    void requestStop();
}
