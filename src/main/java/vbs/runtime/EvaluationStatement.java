package vbs.runtime;

import activitysupport.AbstractRenderer;
import activitysupport.ScriptRuntime2;

import java.util.Vector;

/**
 * A named compiled script: its body runs when the script is executed.
 */
public class EvaluationStatement extends AbstractRenderer {
    public final String name;
    public StatementBlock body;

    public EvaluationStatement(String name, int priority) {
        super(priority);
        this.name = name;
        this.body = new StatementBlock(priority + 1);
    }

    public String getName() {
        return name;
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
