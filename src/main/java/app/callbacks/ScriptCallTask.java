/*
 * Runs one piece of script work with a fixed argument list: either a JavaScript callback object or
 * a named node executed on a data object. The constructor decides which: the Object overload sets
 * callback and the String overload sets nodeName. Java picks the overload by the static type of
 * the fourth argument. Errors raised during call are shown on screen unless suppressed, and call
 * then returns null.
 */
package app.callbacks;

import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import async.AsyncTask2;

public final class ScriptCallTask implements AsyncTask2 {
	public final AppContext scope;
	public final IXoneObject dataObject;
	public final boolean suppressErrors;
	public final Object callback;
	public final Object[] args;
	public final String nodeName;

	public ScriptCallTask(final AppContext scope,
					      final IXoneObject dataObject,
					      final boolean suppressErrors,
						  final Object callback,
						  Object... args) {
		this.scope = scope;
		this.dataObject = dataObject;
		this.suppressErrors = suppressErrors;
		this.callback = callback;
		this.nodeName = null;
		this.args = args;

		if (null == callback) {
			throw new IllegalArgumentException("Empty javascript callback argument");
		}
	}

	public ScriptCallTask(final AppContext scope,
					      final IXoneObject dataObject,
					      final boolean suppressErrors,
						  final String nodeName,
						  Object... args) {
		this.scope = scope;
		this.dataObject = dataObject;
		this.suppressErrors = suppressErrors;
		this.callback = null;
		this.nodeName = nodeName;
		this.args = args;
		if (TextUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("Empty callback node argument");
		}
	}

	@Override
	public Object call() {
		try {
			if (null != callback) {
				Scriptable callbackScope = null;

				if (callback instanceof Function) {
					callbackScope = ((Function)callback).getParentScope();
				}

				// Functions without a parent scope, and non-Function objects, are called as they
				// are, with no self binding.
				if (null == callbackScope) {
					return XOneJavascript.callObject(callback, args);
				} else {
					// self points at the data object for the duration of the call and is restored
					// in finally, so the scope keeps its previous value even when the callback
					// throws.
					Object cachedProperty = ScriptableObject.getProperty(callbackScope, "self");
					ScriptableObject.putProperty(callbackScope, "self", dataObject);
					try {
						return XOneJavascript.callObject(callback, args);
					} finally {
						ScriptableObject.putProperty(callbackScope, "self", cachedProperty);
					}
				}
			} else if (TextUtils.isEmpty(nodeName)) {
				throw new IllegalArgumentException("Nothing to execute");
			}

			// This exception is thrown inside the try, so it is reported like any other error and
			// call returns null.
			if (null == dataObject) {
				throw new IllegalArgumentException("Data object must not be null");
			}

			return dataObject.ExecuteNode(nodeName, args);
		} catch (Exception e) {
			if (!suppressErrors) {
				ScreenController screenController = (ScreenController) scope.getFragmentManager();
				if (null != screenController) {
					screenController.showError(e);
				} else {
					e.printStackTrace();
				}
			}

			return null;
		}
	}
}
