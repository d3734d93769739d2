/*
 * Rhino function holding a reflected Method. Calling it from script returns "Method: " plus the
 * method name, or "Method" when none is held, without invoking it.
 */
package app.script;

import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class MethodFunction extends BaseFunction {

	public final Method method;
	
	public MethodFunction(Method method)
	{
		this.method = method;
	}
	
	@Override
	public Object call(Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args)
	{
		if (method != null)
			return "Method: " + method.getName();
		else
			return "Method";
	}
	
}
