/*
 * Base for runtime objects that carry a name, an optional map of type info and the execution
 * context that was current when they were built. Type-info lookup lowercases the requested name
 * with a fixed locale, so names match regardless of case as long as the map's keys are stored in
 * lowercase.
 */
package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Locale;
import java.util.Map;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

public abstract class NamedRuntimeObject implements IRuntimeObject
{
	public Map typeInfos;
	public String symbolName;
	public ScriptRuntime2 context;
	public ExecutionContext scope;
		 
	/**
	 * Creates a NamedRuntimeObject
	 * @param strName required.
	 * @param parent optional.
	 * @param context optional.
	 */
	public NamedRuntimeObject(String strName, IRuntimeObject parent, ScriptRuntime2 context)
	{
		this.symbolName = strName;			 
		this.context = context;
		
		// With no runtime given, the scope stays null.
		if (this.context!=null)
			this.scope = this.context.getExecutionContext();
	}
	 
	@Override
	public NamedNode GetTypeInfo(String strName)
	{
		if (this.typeInfos==null)
			return null;
		
		String strLookup = strName.toLowerCase(Locale.US);
		
		if (!this.typeInfos.containsKey(strLookup))
			return null;

		return (NamedNode) this.typeInfos.get(strLookup);
	}
	
	@Override
	public String getName()
	{
		return this.symbolName;
	}
	 
	/**	  
	 * Returns the name scope for this object.
	 */
	@Override
	public ExecutionContext getScope()
	{			
		return this.scope;
	}			 	 	 
}
