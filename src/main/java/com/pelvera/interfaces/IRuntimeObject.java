/*
 * Declares a scriptable runtime object: named, invokable by command, with type info, property
 * managers and an execution scope.
 */
package com.pelvera.interfaces;

import androidx.annotation.Keep;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

@Keep
public interface IRuntimeObject {

	Object GetPropertyManager(String name, Object[] values);
	String getName();
	String getDefaultMethod();
	Object Invoke(String command, int invokeType, Object[] values);
	NamedNode GetTypeInfo(String name);
	ExecutionContext getScope();
}
