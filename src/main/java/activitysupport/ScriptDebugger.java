/*
 * Debugger hooks: checking breakpoints, breaking, tracking the current block, and notices as
 * instructions complete and scopes change.
 */
package activitysupport;

public interface ScriptDebugger {
    boolean CheckBreakpoint(String scriptName, int lineNumber);
    void Break(boolean fromScriptException);
    Object getCurrentBlock();
    void setCurrentBlock(Object block);
    boolean getBreakPending();
    boolean getPropagateBreak();
    void InstructionCompleted();
    void InstructionReady();
    void ScopeChanged();
}
