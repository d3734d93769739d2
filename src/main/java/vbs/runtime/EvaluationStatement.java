package vbs.runtime;

import activitysupport.AbstractRenderer;
import activitysupport.ScriptNode;
import activitysupport.ScriptRuntime2;
import framework.ScriptModule;

import java.util.Vector;

/**
 * A named compiled script: its body runs when the script is executed. The compiler keeps the
 * source text on it and marks it complete once the whole text compiled.
 */
public class EvaluationStatement extends ScriptNode implements ScriptModule {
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

    public StatementBlock getBody() {
        return body;
    }

    public void addStatement(AbstractRenderer statement) {
        body.addStatement(statement);
    }

    /**
     * The statements of the body, in order.
     */
    public Vector getChildren() {
        return body.getChildren();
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
