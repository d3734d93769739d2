/*
 * Runs a while loop. Before the first pass and after each pass of the body, the condition is
 * evaluated, unwrapped from a ResultHolder, checked to be neither null nor an object, and
 * converted to a boolean. While the body runs, the statement is pushed as a frame on the execution
 * context. Every way out of the loop after that, by normal end, early return or exception, calls
 * pushFrame with null. A body that leaves the context busy or in error stops the loop at once.
 */
package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import activitysupport.AbstractRenderer;
import activitysupport.ScriptNode;
import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import utils.NumberUtils;

public class WhileStatement extends ScriptNode
{
	public Expression condition;
	public StatementBlock body;
	
	public WhileStatement(int iPriority)
	{
		super(iPriority);
		body = new StatementBlock(iPriority+1);
	}
	
	@Override
	public void render(ScriptRuntime2 scriptRuntime)
	{
		// First check the condition

  		Expression expr = this.condition;
		
		if (expr==null)
		{
			String strMsg = "VBS Runtime Error. Missing evaluation expression.";
		
			strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_MISSINGEVALEXPR",strMsg); 			
			throw new SourceLocatedException(strMsg,-1,this.getPriority());
		}
		
		// The first check runs before the frame is pushed, so a failure here needs no frame
		// cleanup.
		Object result = expr.evaluate(scriptRuntime,0);
		
		if (result==null)
		{
			String strMsg = "VBS Runtime Error. Condition evaluation gave no result.";
		
			strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOCONDITIONRESULT",strMsg); 			
			throw new SourceLocatedException(strMsg,-1,this.getPriority());			
		}
		
		if (result instanceof ResultHolder)
		{
			result = ((ResultHolder)result).getResult();
		}
		
		if (result==null)
		{
			String strMsg = "VBS Runtime Error. Condition evaluation gave no result.";
		
			strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOCONDITIONRESULT",strMsg); 			
			throw new SourceLocatedException(strMsg,-1,this.getPriority());
		}
		
		// An object is rejected rather than converted, so a condition must reduce to a plain
		// value.
		if (result instanceof IRuntimeObject)
		{
			String strMsg = "VBS Runtime Error. Condition expression should not evaluate to an object.";
		
			strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_CONDITIONNOTOBJECT",strMsg); 			
			throw new SourceLocatedException(strMsg,-1,this.getPriority());
		}
		
		boolean bBoolean = NumberUtils.toBoolean(result);
		
		scriptRuntime.getExecutionContext().pushFrame(this);
				
		try
		{
			while (bBoolean)
			{
				body.render(scriptRuntime);

				// When the context is busy the loop stops without checking the condition again.
				if (scriptRuntime.getExecutionContext().isBusy())
				{
					scriptRuntime.getExecutionContext().pushFrame(null);
					return;
				}
				
				if (scriptRuntime.getExecutionContext().hasError())
				{
				// Execution is finished only when this loop is the root frame; otherwise the loop
				// just returns.
				if (scriptRuntime.getExecutionContext().getRootFrame().equals(this))
					scriptRuntime.getExecutionContext().finish();
					
					scriptRuntime.getExecutionContext().pushFrame(null);
					return;
				}
				
				// Evaluate the next iteration condition
				result = condition.evaluate(scriptRuntime, 0);

				// Each later check repeats the same null, unwrap and object rules as the first.
				if (result==null)
				{
							
					String strMsg = "VBS Runtime Error. Condition evaluation gave no result.";

					strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOCONDITIONRESULT",strMsg); 			
					throw new SourceLocatedException(strMsg,-1,this.getPriority());
				}

				if (result instanceof ResultHolder)
				{
					result = ((ResultHolder)result).getResult();
				}
		
				if (result==null)
				{
					String strMsg = "VBS Runtime Error. Condition evaluation gave no result.";
			
					strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOCONDITIONRESULT",strMsg); 			
					throw new SourceLocatedException(strMsg,-1,this.getPriority());
				}
		
				if (result instanceof IRuntimeObject)
				{
					
					String strMsg = "VBS Runtime Error. Condition expression should not evaluate to an object.";

					strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_CONDITIONNOTOBJECT",strMsg); 			
					throw new SourceLocatedException(strMsg,-1,this.getPriority());
				}
		
				bBoolean = NumberUtils.toBoolean(result);
			}
		}
		catch (Exception e)
		{
			// Calls pushFrame with null before rethrowing, so the frame pushed above is matched on
			// the error path too.
			scriptRuntime.getExecutionContext().pushFrame(null);
			throw e;
		}
		scriptRuntime.getExecutionContext().pushFrame(null);
	}
	
	public void addStatement(AbstractRenderer aStatement)
	{
		this.body.addStatement(aStatement);
	}
	
	public void setCondition(Expression expression)
	{
		this.condition = expression;		
	}
}
