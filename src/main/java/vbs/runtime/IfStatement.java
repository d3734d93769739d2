package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import activitysupport.ScriptNode;
import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import utils.NumberUtils;

/**
 * If ... Then ... [Else ...] End If. The condition is checked as WhileStatement checks its own;
 * an ElseIf is an IfStatement in the else block.
 */
public class IfStatement extends ScriptNode {
    public Expression condition;
    public StatementBlock thenBlock;
    public StatementBlock elseBlock;

    public IfStatement(int priority) {
        super(priority);
        thenBlock = new StatementBlock(priority + 1);
        elseBlock = new StatementBlock(priority + 1);
    }

    public void setCondition(Expression expression) {
        this.condition = expression;
    }

    @Override
    public void render(ScriptRuntime2 scriptRuntime) {
        if (condition == null) {
            String strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_MISSINGEVALEXPR", "VBS Runtime Error. Missing evaluation expression.");
            throw new SourceLocatedException(strMsg, -1, this.getPriority());
        }
        Object result = condition.evaluate(scriptRuntime, 0);
        if (result instanceof ResultHolder) {
            result = ((ResultHolder) result).getResult();
        }
        if (result == null) {
            String strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result.");
            throw new SourceLocatedException(strMsg, -1, this.getPriority());
        }
        if (result instanceof IRuntimeObject) {
            String strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object.");
            throw new SourceLocatedException(strMsg, -1, this.getPriority());
        }
        if (NumberUtils.toBoolean(result)) {
            thenBlock.render(scriptRuntime);
        } else {
            elseBlock.render(scriptRuntime);
        }
    }
}
