/*
 * Maps lower-camel-case action strings to the thirteen debug actions, and lists all of them in
 * declaration order.
 */
package debug.protocol;

import android.text.TextUtils;

/**
 * Debug actions enum
 */
public enum DebugAction
{
    Init,
    End,
    Breakpoints,
    Break,
    Go,
    StepInto,
    StepOver,
    StepOut,
    Expand,
    Eval,
    Inspect,
    AddBreakpoint,
    RemoveBreakpoint;

    private DebugAction()
    {
    }

    /**
     * Builds a new array on each call, so a caller that changes it does not affect other callers.
     */
    public static DebugAction[] allValues()
    {
        return (new DebugAction[] {
            Init, End, Breakpoints, Break, Go, StepInto, StepOver, StepOut, Expand, Eval, Inspect, AddBreakpoint, 
            RemoveBreakpoint
        });
    }

    /**
     * Matching is exact and case-sensitive: "stepInto" yields StepInto, but "StepInto" or
     * "step_into" fall through to the exception.
     */
    public static DebugAction fromString(String s)
    {
        // Rejects null and empty input here; without this check a null string would make the
        // switch throw NullPointerException instead.
        if (TextUtils.isEmpty(s))
        {
            throw new IllegalArgumentException("Debug action cannot be empty");
        }
        switch (s)
        {
        case "init":
            return Init;

        case "end":
            return End;

        case "breakpoints":
            return Breakpoints;

        case "break":
            return Break;

        case "go":
            return Go;

        case "stepInto":
            return StepInto;

        case "stepOver":
            return StepOver;

        case "stepOut":
            return StepOut;

        case "expand":
            return Expand;

        case "eval":
            return Eval;

        case "inspect":
            return Inspect;

        case "addBreakpoint":
            return AddBreakpoint;

        case "removeBreakpoint":
            return RemoveBreakpoint;
        }
        // Any unmatched string, including one with stray whitespace such as "go ", ends here with
        // its text in the message.
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid debug action ").append(s).toString());
    }
}
