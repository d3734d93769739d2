package vbs.runtime;

import activitysupport.AbstractRenderer;
import activitysupport.ExecutionContext;
import activitysupport.ItemList;
import activitysupport.ScriptRuntime2;

import java.util.Vector;

/**
 * Statements run one after another. The run stops early when the execution context turns busy
 * (the debugger holds it) or has an error. A top-level block is the body of a script rather than
 * of a function.
 */
public class StatementBlock extends AbstractRenderer implements RendererOwner {
    public final Vector statements = new Vector();
    public boolean topLevel = true;

    public StatementBlock(int priority) {
        super(priority);
    }

    public void addStatement(AbstractRenderer statement) {
        statements.add(statement);
        statement.setOwner(this);
    }

    @Override
    public ItemList getItems() {
        return listOf(statements);
    }

    /** The variables that Dim statements of this block declare. */
    @Override
    public ItemList getVariables() {
        return listOf(declarations());
    }

    @Override
    public String getVariableName(int index) {
        return ((DimStatement) declarations().elementAt(index)).getName();
    }

    public Vector declarations() {
        Vector result = new Vector();
        for (int i = 0; i < statements.size(); i++) {
            if (statements.elementAt(i) instanceof DimStatement) {
                result.add(statements.elementAt(i));
            }
        }
        return result;
    }

    static ItemList listOf(final Vector items) {
        return new ItemList() {
            @Override
            public Vector getItems() {
                return items;
            }

            @Override
            public ItemList snapshot() {
                return listOf(new Vector(items));
            }

            @Override
            public int getCount() {
                return items.size();
            }
        };
    }

    @Override
    public String getEntry(int index) {
        Object statement = statements.elementAt(index);
        if (statement instanceof EvaluationStatement) {
            return ((EvaluationStatement) statement).getName();
        }
        return ((AbstractRenderer) statement).getLabel();
    }

    public Vector getChildren() {
        return statements;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    @Override
    public void render(ScriptRuntime2 scriptRuntime) {
        ExecutionContext context = scriptRuntime.getExecutionContext();
        for (int i = 0; i < statements.size(); i++) {
            ((AbstractRenderer) statements.elementAt(i)).render(scriptRuntime);
            if (context != null && (context.isBusy() || context.hasError())) {
                return;
            }
        }
    }
}
