/*
 * Wraps a symbol expression so callers can feed it a leading subscript, evaluate it, and link a
 * following expression when it is a chained symbol.
 */
package vbs.runtime;

import activitysupport.ScriptRuntime2;

public class SymbolChainHolder
{
	public final SymbolExpression expr;

	public SymbolChainHolder(SymbolExpression expr)
	{
		this.expr = expr;
	}

	public void setValue(Object val)
	{
		this.expr.prependValue(val);
	}	

	public Object evaluate(ScriptRuntime2 scriptRuntime, int mode) 
	{
		return this.expr.evaluate(scriptRuntime,mode);
	}	

	public void attachChain(Expression nextExpr)
	{
		if (this.expr  instanceof ChainedSymbolExpression)
			((ChainedSymbolExpression)this.expr).setChain(nextExpr);					
	}
}
