package vbs.runtime;

import activitysupport.AbstractRenderer;
import activitysupport.ScriptMethod;
import activitysupport.ScriptNode;
import activitysupport.ScriptRuntime2;
import framework.ScriptModule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A named compiled script: its body runs when the script is executed. The compiler keeps the
 * source text on it and marks it complete once the whole text compiled.
 */
public class EvaluationStatement extends ScriptNode implements ScriptModule, ScriptMethod {
    public final String name;
    public StatementBlock body;
    public String source;
    public boolean complete;

    public EvaluationStatement(String name, int priority) {
        super(priority);
        this.name = name;
        this.body = new StatementBlock(priority + 1);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * The formal parameters by name, in order: none for a script.
     */
    @Override
    public Map getParams() {
        return new LinkedHashMap();
    }

    public StatementBlock getBody() {
        return body;
    }

    public void addStatement(AbstractRenderer statement) {
        body.addStatement(statement);
    }

    /**
     * The scripts nested in this one: the Function and Sub declarations of its body, in order. The
     * runtime looks functions up by name among them.
     */
    public Vector getChildren() {
        Vector children = new Vector();
        Vector statements = body.getChildren();
        for (int i = 0; i < statements.size(); i++) {
            if (statements.elementAt(i) instanceof EvaluationStatement) {
                children.add(statements.elementAt(i));
            }
        }
        return children;
    }

    /**
     * The top-level elements of the script: the statements of its body.
     */
    public Vector getElements() {
        return body.getChildren();
    }

    @Override
    public void render(ScriptRuntime2 scriptRuntime) {
        body.render(scriptRuntime);
    }

    public void execute(ScriptRuntime2 scriptRuntime) {
        render(scriptRuntime);
    }
}
