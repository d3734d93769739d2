/*
 * Wraps one platform AuthenticatorDescription as a read-only script object that exposes its
 * package name, account type and custom-token flag. These are reachable through @ScriptAllowed
 * getters and through case-insensitive Invoke dispatch, with a static type-info map for
 * GetTypeInfo. Calling the object as a function throws, so scripts get instances only from Java
 * code such as ScriptAccountManager.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.AuthenticatorDescription;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import typeinfo.FunctionInfoBuilder;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

@Keep
public final class ScriptAuthenticatorDescription extends BaseFunction implements IRuntimeObject {

	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

	private final AuthenticatorDescription description;
	private final ScriptRuntime2 scriptRuntime;

	/**
	 * A null description is rejected up front, so the getters can read its fields directly.
	 * scriptRuntime is stored as given and used by getScope.
	 */
	public ScriptAuthenticatorDescription(AuthenticatorDescription description, ScriptRuntime2 scriptRuntime) {
		if(description == null) {
			throw new IllegalArgumentException("AuthenticatorDescription object cannot be null");
		}

		this.description = description;
		this.scriptRuntime = scriptRuntime;

		XOneJavascript.addFunctions(this);
	}

	/**
	 * Three parameterless signatures, keyed by lower-cased name like those in
	 * ScriptAccountManager.
	 */
	private static Map<String, NamedNode> createTypeInfoData() {
		final Map<String, NamedNode> map = new Hashtable<String, NamedNode>();

		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("GetPackageName", Modes.MODE_SINGLE);
			map.put(signature.getName().toLowerCase(), signature);
		}
		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("GetAccountType", Modes.MODE_SINGLE);
			map.put(signature.getName().toLowerCase(), signature);
		}
		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("HasCustomTokens", Modes.MODE_SINGLE);
			map.put(signature.getName().toLowerCase(), signature);
		}

		return map;
	}

	@Override
	public NamedNode GetTypeInfo(String code) {
		final String szCode = code.toLowerCase();
		if (mapTypeInfo.containsKey(szCode)) {
			return mapTypeInfo.get(szCode);
		}

		return null;
	}

	@Override
	public Object Invoke(String szNombre, int wFlags, Object[] pParams) {
		// Lower-cases the name with a fixed locale and forwards to the matching getter. Any other
		// name throws.
		switch (szNombre.toLowerCase(Locale.US)) {
			case "hascustomtokens":
				return this.hasCustomTokens();
			case "getaccounttype":
				return this.getAccountType();
			case "getpackagename":
				return this.getPackageName();
		}

		throw new IllegalArgumentException(getName() + ": Function/method/property " + szNombre + " not implemented.");
	}

	@ScriptAllowed
	public String getAccountType() {
		return this.description.type;
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "AuthenticatorDescription";
	}

	@ScriptAllowed
	public String getPackageName() {
		return this.description.packageName;
	}

	@Override
	public ExecutionContext getScope() {
		return this.scriptRuntime.getExecutionContext();
	}

	@ScriptAllowed
	public boolean hasCustomTokens() {
		// Reports the platform's customTokens flag for this authenticator.
		return this.description.customTokens;
	}

	@Override
	public ScriptAuthenticatorDescription call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
		throw new UnsupportedOperationException("Cannot instance objects of Account type");
	}

	@Override
	public Object GetPropertyManager(String name, Object[] pParams) {
		return null;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return ScriptAuthenticatorDescription.class.getSimpleName();
	}
}
