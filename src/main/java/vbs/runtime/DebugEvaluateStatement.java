/*
 * Runs its body as an evaluation statement, then captures the value the script left in the
 * variable xpr_debug_result for later reading through getDebugResult. A ValueProvider is unwrapped
 * to its value and a ResultHolder to its result.
 */
package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import activitysupport.Constants;
import activitysupport.ScriptRuntime2;
import activitysupport.ValueProvider;

public class DebugEvaluateStatement extends EvaluationStatement
{
	public Object debugResult;
	
	public DebugEvaluateStatement(int iPriority)
	{
		super("###evaluate###",iPriority);
		this.body = new BodyStatement(iPriority);
	}
	
	 @Override
	public void render(ScriptRuntime2 scriptRuntime)
	{
		super.render(scriptRuntime);
		
		IRuntimeObject varDebug = scriptRuntime.findRuntimeObject("xpr_debug_result", Constants.ENABLED_VALUE);
		
		if (varDebug instanceof ValueProvider)
			this.debugResult = ((ValueProvider)varDebug).getValue();
		else if (varDebug instanceof ResultHolder)
			this.debugResult = ((ResultHolder)varDebug).getResult();			
		
		// Clears the variable so the next run doesn't pick up this run's result.
		scriptRuntime.getExecutionContext().setVariable("xpr_debug_result", null);		 
	}
	
	public Object getDebugResult()
	{
		return this.debugResult;
	}
}
