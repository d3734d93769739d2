/*
 * Wraps one named member of an owning runtime object and turns value reads and writes into calls
 * on that owner. Reading invokes the member with command 2 and the stored arguments; writing uses
 * command 1 with the value added after them. It has no elements, so each array-style call throws.
 * Without an owner, each invoke fails.
 */
package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import activitysupport.NamedNode;
import activitysupport.SourceLocatedException;
import activitysupport.ScriptRuntime2;
import activitysupport.StyleSheetHolder;
import activitysupport.ValueHolder;

public class PropertyRuntimeObject extends NamedRuntimeObject implements StyleSheetHolder
{	
	public NamedNode typeInfo;
	public IRuntimeObject owner;
	public Object[] args;
	
	public PropertyRuntimeObject(String strName, IRuntimeObject parent, ScriptRuntime2 context, NamedNode typeInfo)
	{
		super(strName,parent,context);
		this.typeInfo = typeInfo;
		this.owner = parent;
	}

	@Override
	public Object GetPropertyManager(String strName, Object[] args) 
	{
		strName.compareToIgnoreCase(this.getName());
		
		return null;
	}

	@Override
	public Object Invoke(String strName, int cmd, Object[] args) 
	{
		// Fails with a located error when no owner was given at construction.
		if (this.owner == null) {
			throw new SourceLocatedException("Error de ejecución. La propiedad no tiene un objeto propietario asignado",-1,context.getDepth());
		}
		
		return this.owner.Invoke(strName,cmd,args);
	}

	@Override
	public void setValue(Object value)
	{
		// A ResultHolder is unwrapped so the owner receives the plain result.
		if (value!=null && value instanceof ResultHolder)
			value = ((ResultHolder)value).getResult();		
		
		Object[] currentArgs = this.args;
		
		int newLength = 1;
		
		if (currentArgs != null)
			newLength += currentArgs.length;

		// Example: with args [3] and value "x", the owner receives [3, "x"]; with no args it
		// receives just ["x"].
		Object[] overlappedArgs = new Object[newLength];
					
		if (currentArgs!=null)
		{
			System.arraycopy(currentArgs,0,overlappedArgs,0,currentArgs.length);
		}
		
		overlappedArgs[newLength-1] = value;
		
		this.Invoke(this.getName(),1,overlappedArgs);
	}

	@Override
	public Object evaluate(int[] indices)
	{
		throw new SourceLocatedException("Error de ejecución. Evaluación incorrecta de una propiedad.",-1,context.getDepth());
	}
	
	@Override
	public void onValuesChanged(Object vals, int[] indices)
	{
		throw new SourceLocatedException("Error de ejecución. Asignación incorrecta a una propiedad.",-1,context.getDepth());
	}
	@Override
	public boolean hasSelection()
	{
		return false;
	}
	
	@Override
	public int[] getSelectedIndices()
	{
		throw new SourceLocatedException("Error de ejecución. Llamada ilegal para una propiedad.",-1,context.getDepth());
	}

	@Override
	public ValueHolder getSelectionFor(int[] indices)
	{
		throw new SourceLocatedException("Error de ejecución. Llamada ilegal para una propiedad.",-1,context.getDepth());
	}

	@Override
	public Vector getSelectionList()
	{
		throw new SourceLocatedException("Error de ejecución. Llamada ilegal para una propiedad.",-1,context.getDepth());
	}	

	/**
	 * The default method is the member's own name, so invoking the default method reaches the same
	 * owner member.
	 */
	@Override
	public String getDefaultMethod()
	{
		return this.getName();
	}
	
	@Override
	public Object getValue()
	{
		// Calls in getter mode
		return this.Invoke(this.getName(), 2,this.args);
	}

	/**
	 * The arguments stay in place until replaced and are used by both getValue and setValue.
	 */
	public void setArgs(Object[] args)
	{
		this.args = args;
	}	
}
