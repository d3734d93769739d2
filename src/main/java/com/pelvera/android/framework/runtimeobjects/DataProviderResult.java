/*
 * Collects key/value pairs from scripts and turns them into a one-row MatrixCursor. Each add
 * appends a column name and its value to two parallel lists, and toMatrixCursor builds the cursor
 * with its columns and single row in insertion order.
 */
package com.pelvera.android.framework.runtimeobjects;

import android.database.MatrixCursor;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;

@ScriptAllowed
public final class DataProviderResult extends BaseFunction
{
	public final List columnNames = new ArrayList<>();
	public final List values = new ArrayList<>();
	public final String callingPackageName; 

	public DataProviderResult(String p_CallingPackageName)
	{
		callingPackageName = p_CallingPackageName;
		XOneJavascript.addFunctions(this);
	}
	
	public MatrixCursor toMatrixCursor()
	{
		// Initial capacity is 1 because exactly one row is added. Adding the same key twice
		// produces two columns with that name.
		MatrixCursor c = new MatrixCursor((String[])columnNames.toArray(new String[] {}), 1);
		c.addRow(values.toArray(new Object[] {}));
		return c;
	}

	@ScriptAllowed
	public DataProviderResult add(String p_Key, Object p_Value)
	{
		columnNames.add(p_Key);
		values.add(p_Value);
		return this;
	}

	@ScriptAllowed
	public String getCallingPackageName() {
		return callingPackageName;
	}
}
