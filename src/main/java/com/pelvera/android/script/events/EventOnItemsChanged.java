/*
 * Turns the item id list and value list of an items-changed event into script arrays when the
 * object is built, so scripts read them as native arrays.
 */
package com.pelvera.android.script.events;

import app.script.ScriptConverters;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.List;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public final class EventOnItemsChanged extends EventParamObject {

	/**
	 * Built from the id list through ScriptConverters.
	 */
	@ScriptAllowed
	public NativeArray ids;

	/**
	 * Built from the value list in the same way as ids.
	 */
	@ScriptAllowed
	public NativeArray values;

	public EventOnItemsChanged(
            IXoneApp app,
            IXoneObject obj,
            String event,
            List<Long> lstIds,
            List<String> lstValues){
		super(app, obj, event);

		ids = ScriptConverters.listToScriptArray(lstIds);
		values = ScriptConverters.listToScriptArray(lstValues);
	}

	@Override
	@ScriptAllowed
	public String toString(){
		// Prints only the header and the base description; ids and values are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("onItemsChanged event object.");
		sb.append(super.toString());

		return sb.toString();
	}
}
