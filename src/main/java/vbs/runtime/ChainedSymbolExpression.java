package vbs.runtime;

/**
 * A symbol that a chain of member accesses follows ("a.b.c"); the parser attaches the rest of the
 * chain to it.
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
}
