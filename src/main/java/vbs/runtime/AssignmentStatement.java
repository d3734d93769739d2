/*
 * Runs one assignment: it resolves the target from the left-hand expression, evaluates the
 * right-hand expression and stores the result in the target. The target is found before the right
 * side is evaluated, so a missing plain identifier is created even if the right side then fails. A
 * target that is a ValueObserver takes the value through setValue. Any other target needs a
 * default method, which is invoked with command 1 and the value as its only argument. Each failure
 * is raised as a SourceLocatedException whose text is passed through scriptRuntime.evaluate with a
 * message key.
 */
package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import activitysupport.ScriptNode;
import activitysupport.Constants;
import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import activitysupport.ValueObserver;
import utils.StringUtils;

public class AssignmentStatement  extends ScriptNode
{
	public AssignmentStatement(int iPriority)
	{
		super(iPriority);
	}	
	
	@Override
	public void render(ScriptRuntime2 scriptRuntime)
	{		
		IRuntimeObject lValue = resolveLvalue(scriptRuntime);

		if (lValue == null) 
		{
			String strMsg = "VBS Runtime Error. Expression is not an lvalue.";
								
			strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOTLVALUE",strMsg); 			
			throw new SourceLocatedException(strMsg,-1,this.getPriority());			
		}
		
		// Mode 0 asks for the right side's value, not an assignable reference.
		Object result = rvalue.evaluate(scriptRuntime,0);			
		
		// An array is assigned by value: the target gets a copy, so writing one leaves the other as it is.
		if (result instanceof VariableSymbol && ((VariableSymbol) result).hasSelection())
			result = ((VariableSymbol) result).copy();
		
		// Targets that are not observers need a non-empty default method, which takes the value
		// (a set call, as a property's setValue makes); without one the assignment is rejected.
		if ( lValue instanceof ValueObserver) 
		{			
			((ValueObserver)lValue).setValue(result);
		} 
		else 
		{
			if (StringUtils.isEmpty(lValue.getDefaultMethod()) )
			{
				String strMsg = "VBS Runtime Error. Expression is not assignable.";
								
				strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOTASSIGNABLE",strMsg); 			
				throw new SourceLocatedException(strMsg,-1,this.getPriority());				
			}
			lValue.Invoke(lValue.getDefaultMethod(),1,new Object[] {result});
		}
	}
		
	/**
	 * Returns the object that will receive the value, or null when a non-identifier left side
	 * evaluates to nothing. A plain identifier is looked up by name and created if absent. Any
	 * other expression is evaluated in mode 1, which for an indexed symbol yields an element
	 * reference rather than the element's value.
	 */
	public IRuntimeObject resolveLvalue(ScriptRuntime2 scriptRuntime)
	{
		if (this.lvalue == null) 
		{      
			String strMsg = "VBS Runtime Error. Missing lvalue in expression.";
								
			strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_MISSINGLVALUE",strMsg); 			
			throw new SourceLocatedException(strMsg,-1,this.getPriority());				
		}
		
		IRuntimeObject lValue = null;
		
		if (this.lvalue instanceof IdentifierExpression) 
		{
			IdentifierExpression ie = (IdentifierExpression)this.lvalue;
			String strName = ie.getName();
			lValue = scriptRuntime.findRuntimeObject(strName, Constants.DEFAULT_VALUE);
			
			if (lValue == null) 
			{
				// Defines the name with a null value, then looks it up again; if it is still not
				// found, the variable cannot be created.
				scriptRuntime.setAttributes(strName, null);
				
				lValue = scriptRuntime.findRuntimeObject(strName, Constants.DEFAULT_VALUE);		
				
				if (lValue == null) 
				{		
					String strMsg = "VBS Runtime Error. Cannot create variable '{0}'.";
								
					strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_CANNOTCREATEVAR",strMsg); 			
					strMsg = strMsg.replace("{0}",ie.getName());
					
					throw new SourceLocatedException(strMsg,-1,this.getPriority());				
				}			
			}
		}
		else 
		{
			Object result = this.lvalue.evaluate(scriptRuntime,1);
								
			if (result == null)
			{
				return null;
			}							
			else if (result instanceof IRuntimeObject) 
			{
				lValue = (IRuntimeObject) result;			
			}
			else 
			{						
				String strMsg = "VBS Runtime Error. Expression is not an lvalue.";								
				strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_NOTLVALUE",strMsg); 			
				throw new SourceLocatedException(strMsg,-1,this.getPriority());				
			}								
		}
		
		return lValue;
	}
	
	public void setLvalue(Expression expr)
	{
		this.lvalue = expr;
	}
	
	public void setRvalue(Expression expr)
	{
		this.rvalue = expr;
	}	
	
	public Expression getLvalue()
	{
		return this.lvalue;
	}
	
	public Expression getRvalue()
	{
		return this.rvalue;
	}	
    
	public Expression lvalue;
	public Expression rvalue;	
}
