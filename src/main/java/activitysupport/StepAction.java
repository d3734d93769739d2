/*
 * Stepping commands for the debugger, as passed to the debug controller's step method.
 */
package activitysupport;

public enum StepAction {
    StepOver,
    StepInto,
    StepOut,
    Go,
    Break,
    Exit;
    
    /**
     * Returns a new array of all six actions in declaration order.
     */
    public static StepAction[] getAll()
    {
        return new StepAction[] { 
                StepOver, StepInto, StepOut, Go, Break, Exit
        };
    }
}
