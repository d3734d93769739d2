/*
 * Stands for one element of an array-like source. It keeps the source and its own copy of the
 * element's subscripts, and stores no value itself. getValue and setValue go back to the source
 * through evaluate and onValuesChanged with those subscripts. This object's own evaluate and
 * onValuesChanged first overwrite the stored subscripts, then do the same. Selected indices,
 * selection list and name come from the source, while type-info, property and invoke calls return
 * null.
 */
package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.SelectableSource;
import activitysupport.ValueHolder;

/**
 * Represents a reference to an element of an array.
 */
public class ArrayElementRef implements ValueHolder, IRuntimeObject, SelectableSource
{
	public SelectableSource array;
	public int[] indices;
	
	public ArrayElementRef(SelectableSource refToArray,int[] indices)
	{
		this.array = refToArray;
		
		// Copies the subscripts so later changes to the caller's array don't move this reference.
		this.indices = new int[indices.length];
		System.arraycopy(indices,0,this.indices,0,this.indices.length);
	}

	@Override
	public Object GetPropertyManager(String strName, Object[] args) 
	{
		return null;
	}

	@Override
	public NamedNode GetTypeInfo(String strName) 
	{
		return null;
	}

	@Override
	public Object Invoke(String strMethod, int cmd, Object[] args) 
	{
		return null;
	}

	@Override
	public void setValue(Object value)
	{
		array.onValuesChanged(value,this.indices);
	}

	@Override
	public Object getValue()
	{
		return array.evaluate(this.indices);
	}

	@Override
	public Object evaluate(int[] indices)
	{
		// Copies as many entries as the stored subscripts hold, so the given array needs at least
		// that length.
		System.arraycopy(indices,0,this.indices,0,this.indices.length);
		return this.getValue();
	}
	
	@Override
	public void onValuesChanged(Object newValue, int[] indices)
	{
		System.arraycopy(indices,0,this.indices,0,this.indices.length);
		this.setValue(newValue);
	}
	@Override
	public boolean hasSelection()
	{
		return false;
	}
	
	@Override
	public int[] getSelectedIndices()
	{
		return array.getSelectedIndices();
	}

	@Override
	public ValueHolder getSelectionFor(int[] indices)
	{
		return this;
	}

	@Override
	public Vector getSelectionList()
	{
		return array.getSelectionList();
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public String getName()
	{
		return array.getName();
	}	

	@Override
	public ExecutionContext getScope()
	{
		return null;
	}	
}
