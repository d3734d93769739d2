package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import activitysupport.Constants;
import activitysupport.ScriptRuntime2;
import activitysupport.SelectableSource;
import activitysupport.SourceLocatedException;
import activitysupport.ValueProvider;

/**
 * A symbol that a chain of member accesses follows ("a.b.c"); the parser attaches the rest of the
 * chain to it. Each member of the chain is a SymbolExpression (a ChainedSymbolExpression when more
 * follow) whose arguments are the call arguments. Every member but the last is invoked in get mode
 * (cmd 2) on the object before it; in mode 1 the last member gives the object's property manager,
 * to assign through.
 */
public class ChainedSymbolExpression extends SymbolExpression {
    public Expression chain;

    public ChainedSymbolExpression(String name, int dimensions, int priority) {
        super(name, dimensions, priority);
    }

    public void setChain(Expression chain) {
        this.chain = chain;
    }

    public Expression getChain() {
        return chain;
    }

    @Override
    public Object evaluate(ScriptRuntime2 scriptRuntime, int mode) {
        if (chain == null) {
            return super.evaluate(scriptRuntime, mode);
        }
        Object target;
        if (arguments.isEmpty()) {
            // A plain name starts the chain from the object itself, or from the value of a variable
            // or function.
            IRuntimeObject base = scriptRuntime.findRuntimeObject(name, Constants.ENABLED_VALUE);
            if (base == null) {
                String strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'");
                throw new SourceLocatedException(strMsg.replace("{0}", name), -1, this.getPriority());
            }
            target = base instanceof ValueProvider ? ((ValueProvider) base).getValue() : base;
        } else {
            target = super.evaluate(scriptRuntime, 0);
        }
        Expression member = chain;
        while (true) {
            SymbolExpression symbol = (SymbolExpression) member;
            if (!(target instanceof IRuntimeObject)) {
                String strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_CANNOTEVALUATE", "VBS Runtime Error. Cannot evaluate symbol '{0}'");
                throw new SourceLocatedException(strMsg.replace("{0}", symbol.getName()), -1, this.getPriority());
            }
            IRuntimeObject object = (IRuntimeObject) target;
            Object[] args = null;
            if (!symbol.getArguments().isEmpty()) {
                args = new Object[symbol.getArguments().size()];
                for (int i = 0; i < args.length; i++) {
                    Object val = ((Expression) symbol.getArguments().elementAt(i)).evaluate(scriptRuntime, 0);
                    if (val instanceof IRuntimeObject && val instanceof ValueProvider) {
                        val = ((ValueProvider) val).getValue();
                    }
                    args[i] = val;
                }
            }
            Expression next = member instanceof ChainedSymbolExpression ? ((ChainedSymbolExpression) member).getChain() : null;
            if (next == null && mode == 1) {
                Object property = object.GetPropertyManager(symbol.getName(), args);
                if (property instanceof IRuntimeObject) {
                    return property;
                }
                PropertyRuntimeObject propertyObject = new PropertyRuntimeObject(symbol.getName(), object, scriptRuntime, object.GetTypeInfo(symbol.getName()));
                propertyObject.setArgs(args);
                return propertyObject;
            }
            target = object.Invoke(symbol.getName(), 2, args);
            // As in SymbolExpression, arrays stay as they are and other providers give their value.
            if (target instanceof IRuntimeObject && target instanceof ValueProvider
                    && !(target instanceof SelectableSource && ((SelectableSource) target).hasSelection())) {
                target = ((ValueProvider) target).getValue();
            }
            if (next == null) {
                return target;
            }
            member = next;
        }
    }
}
