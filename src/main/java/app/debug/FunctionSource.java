package app.debug;

/**
 * One function (or the top-level script) of a registered ScriptSource: the script it belongs to,
 * its first line and its name ("" for the top level or an anonymous function).
 */
public final class FunctionSource {
    private final ScriptSource script;
    private final int firstLine;
    private final String functionName;

    public FunctionSource(ScriptSource script, int firstLine, String functionName) {
        if (functionName == null) {
            throw new IllegalArgumentException();
        }
        this.script = script;
        this.firstLine = firstLine;
        this.functionName = functionName;
    }

    public ScriptSource getScript() {
        return script;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public String getFunctionName() {
        return functionName;
    }
}
