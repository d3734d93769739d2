package vbs.runtime;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import typeinfo.FunctionInfoBuilder;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.SelectableSource;
import activitysupport.SourceLocatedException;
import activitysupport.ValueHolder;

/**
 * A script variable that is either a scalar held in value or an array described by dimensions and
 * elements. A non-null dimensions marks an array.
 */
public class VariableSymbol extends NamedRuntimeObject implements SelectableSource
{			
	/**
	 * Creates a VariableSymbol
	 * @param strName required.
	 * @param dims optional.
	 * @param context required.
	 */
	public VariableSymbol(String strName, int[] dims, ScriptRuntime2 context)
	{
		super(strName,null,context);
		
		if (dims!=null)
		{
			// Copied, so later changes to the caller's array do not alter the bounds.
			this.dimensions = new int[dims.length];
			
			// Vector dimensions start at 0, so array with subscript 10 would be 0....10 (11 elements)
			// dimensions hold the element count of each dimension, so, array with dim 11 would map to [0}..[10] (11 elements).
			System.arraycopy(dims,0,this.dimensions,0,dims.length);
		}
	}
	
	/**	  
	 * Throws an exception. Variables do not have properties. 	 
	 */
	@Override
	public Object GetPropertyManager(String strName, Object[] args)
	{
		String strMsg = "VBS Runtime Error. Variables have no properties.";
								
		strMsg = this.context.evaluate("SYS_MSG_VBS_VARNOPROPERTIES",strMsg); 			
		throw new SourceLocatedException(strMsg,-1,context.getDepth());
	}
	
	/**	  
	 * Returns the type info of this variable, created on first use.
	 */
	@Override
	public NamedNode GetTypeInfo(String strName)
	{																			
		// Built once with MODE_MULTI and reused on every call. strName is ignored.
		if (this.typeInfoCache!=null)
			return this.typeInfoCache;
			
		this.typeInfoCache = new FunctionInfoBuilder(getName(), Modes.MODE_MULTI);

		return this.typeInfoCache;
	}
	
	/**
	 * Gets the value of the variable. Always return the current variable value. It does not perform any call.
	 */
	@Override
	public Object Invoke(String strName, int cmd, Object[] args)
	{
		// The name, cmd and args are all ignored.
		return this.value;		
	}	
	
	/**
	 * Sets the value of the variable.
	 */
	@Override
	public void setValue(Object value)
	{
		// A source with a selection hands over its index array and element vector as they are
		// returned, without copying here: an assignment passes a copy of an array, a call's
		// argument the caller's array itself. value is left unchanged.
		if (value instanceof SelectableSource)
		{
			SelectableSource ss = (SelectableSource) value;
			
			if (ss.hasSelection())
			{
				this.dimensions = ss.getSelectedIndices();
				this.elements = ss.getSelectionList();
				return;
			}
		}
		else if (value instanceof List)
		{
			// The list's items are copied into a new Vector, so later changes to the list are not
			// seen. value is left unchanged.
			this.dimensions = new int[1];
			this.dimensions[0] = ((List)value).size();
			this.elements = new Vector();
			this.elements.addAll((List)value);			
			return;			
		}
		else if (value instanceof Calendar)
		{
			// Cloned, so later changes to the caller's Calendar do not alter the variable.
			this.value = ((Calendar)value).clone();
			return;
		}
				
		this.value = value; 			
	}
	
	/**
	 * A copy of this array with element vectors of its own at every dimension.
	 */
	public VariableSymbol copy()
	{
		VariableSymbol copy = new VariableSymbol(this.symbolName, this.dimensions, this.context);
		copy.elements = copyElements(this.elements, 1);
		return copy;
	}
	
	private Vector copyElements(Vector elements, int depth)
	{
		if (elements == null)
			return null;
		Vector copy = new Vector(elements);
		// Below the last dimension each element is the vector of the next one.
		for (int i = 0; depth < this.dimensions.length && i < copy.size(); i++)
			copy.set(i, copyElements((Vector) copy.get(i), depth + 1));
		return copy;
	}
	
	@Override
	public Object evaluate(int[] indices) 
	{		
		// The number of subscripts must equal the array's rank.
		if (indices.length != this.dimensions.length)
		{
			String strMsg = "VBS Runtime Error. Subscript out of range for '{0}'";
								
			strMsg = this.context.evaluate("SYS_MSG_VBS_SUBSCRIPTRANGE",strMsg); 			
			strMsg = strMsg.replace("{0}",this.symbolName);
				
			throw new SourceLocatedException(strMsg,-1,context.getDepth());			
		}
		
		// resolveElements checks every subscript but the last. The last one is checked here
		// against the range 0 to dimensions[last], exclusive.
		Vector target = resolveElements(indices);
		
		int iLastIndex = indices[indices.length-1];
			
		if (iLastIndex<0 || iLastIndex >= this.dimensions[this.dimensions.length-1])
		{
			String strMsg = "VBS Runtime Error. Subscript out of range for '{0}'";
								
			strMsg = this.context.evaluate("SYS_MSG_VBS_SUBSCRIPTRANGE",strMsg); 			
			strMsg = strMsg.replace("{0}",this.symbolName);
				
			throw new SourceLocatedException(strMsg,-1,context.getDepth());
		}
		
		return target.elementAt(iLastIndex);
	} 

	@Override
	public void onValuesChanged(Object vals, int[] indices)
	{
		if (indices.length != this.dimensions.length)
		{		
			String strMsg = "VBS Runtime Error. Subscript out of range for '{0}'";
								
			strMsg = this.context.evaluate("SYS_MSG_VBS_SUBSCRIPTRANGE",strMsg); 			
			strMsg = strMsg.replace("{0}",this.symbolName);
				
			throw new SourceLocatedException(strMsg,-1,context.getDepth());			
		}
		
		Vector target = resolveElements(indices);

		int iLastIndex = indices[indices.length-1];
		
		if (iLastIndex < 0 || iLastIndex >= this.dimensions[this.dimensions.length-1])
		{			
			String strMsg = "VBS Runtime Error. Subscript out of range for '{0}'";
								
			strMsg = this.context.evaluate("SYS_MSG_VBS_SUBSCRIPTRANGE",strMsg); 			
			strMsg = strMsg.replace("{0}",this.symbolName);
				
			throw new SourceLocatedException(strMsg,-1,context.getDepth());
		}
		
		target.set(iLastIndex,vals);
	}	
	
	@Override
	public boolean hasSelection()
	{
		// Array if and only if dimensions has been set.
		return this.dimensions != null;
	}
	
	@Override
	public int[] getSelectedIndices()
	{
		return this.dimensions;
	}

	@Override
	public ValueHolder getSelectionFor(int[] indices)
	{
		if (hasSelection()==false)
		{
			String strMsg = "VBS Runtime Error. Symbol '{0}' is not an array.";
								
			strMsg = this.context.evaluate("SYS_MSG_VBS_VARNOTARRAY_01",strMsg); 			
			strMsg = strMsg.replace("{0}",this.symbolName);
				
			throw new SourceLocatedException(strMsg,-1,context.getDepth());						
		}
		
		// Bounds are not checked here. They are checked when the reference is read or written.
		return new ArrayElementRef(this,indices);
	}

	@Override
	public Vector getSelectionList()
	{
		return this.elements;
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public Object getValue()
	{
		// Arrays return the symbol itself so that callers can index into it.
		if (this.dimensions==null)
			return this.value;

		return this;
	}
	
	/**
	 * Walks every subscript but the last, creating each nested Vector on first use and sizing it
	 * to the next bound. For indices {1, 2} and dims {2, 3}, outer element 1 receives a new
	 * three-slot Vector, which is returned for the caller to use with index 2.
	 */
	public final Vector resolveElements(int[] indices)
	{
		if (this.elements == null) 
		{
			// The top-level vector is created lazily, on first access.
			this.elements = new Vector(this.dimensions[0]);
			this.elements.setSize(this.dimensions[0]);
		}
					
		Vector elements = this.elements;
			
		for (int iIndex = 0 ; iIndex < indices.length-1 ; iIndex++) 
		{				
			int iTemp = indices[iIndex];
				
			if ( iTemp < 0 || iTemp >= this.dimensions[iIndex] ) 
			{
				String strMsg = "VBS Runtime Error. Subscript out of range for '{0}'";
								
				strMsg = this.context.evaluate("SYS_MSG_VBS_SUBSCRIPTRANGE",strMsg); 			
				strMsg = strMsg.replace("{0}",this.symbolName);
				
				throw new SourceLocatedException(strMsg,-1,context.getDepth());
			}
					
			Vector nullObj = (Vector)elements.elementAt(iTemp);
						
			if (nullObj == null ) 
			{
				// The nested vector holds the next dimension.
				nullObj = new Vector(this.dimensions[iIndex + 1]);
				nullObj.setSize(this.dimensions[iIndex + 1]);
				elements.set(iTemp,nullObj);
			}
			elements = nullObj;
		}
		
		return elements;
	}
	
	public Object value;			
	public FunctionInfoBuilder typeInfoCache;

	// Index of the array. 
	public int[] dimensions;
	
	// Only used if array is defined
	public Vector elements;	
}
