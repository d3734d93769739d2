package activitysupport;

import org.json.JSONObject;

/**
 * Step commands may come through step(StepAction) or through the dedicated methods.
 */
public interface ScriptDebugController {
    void step(StepAction action);
    void stop();
    void stepInto();
    void stepOver();
    void continueExecution();
    void setBreakpoint(String fileName, boolean breakpointExists, int breakpointLine);
    void clearBreakpoints();
    void showLine(String scriptName, int stepLine);
    void showFile(String content);
    /**
     * The result is delivered through the callback, not returned.
     */
    void evaluate(String script, JsonCallback callback);
    void updateState(JSONObject state);

    /** Sends the messages that wait to go to the debugger. */
    void flush();

    /** Stops the running script at its next line. */
    void pause();
}
