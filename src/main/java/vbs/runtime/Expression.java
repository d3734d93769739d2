/*
 * Base for expression nodes; callers pass mode 0 to evaluate when they want a value and mode 1
 * when they want an assignable reference.
 */
package vbs.runtime;

import activitysupport.PrioritizedItem;
import activitysupport.ScriptRuntime2;

public abstract class Expression extends PrioritizedItem
{
	public Expression(int iPriority)
	{
		super(iPriority);
	}
	 	
 	public abstract Object evaluate(ScriptRuntime2 scriptRuntime, int mode);	
}
