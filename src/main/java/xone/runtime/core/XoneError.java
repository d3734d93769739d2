/*
 * Keeps a script-visible error record of a code, a message and the SQL text that failed, and
 * exposes it in two ways. Scripts can use the @ScriptAllowed getters and setters, or go through
 * Invoke, which lowercases the member name and sends the property names to accessProperty with a
 * mode, or resets everything for "clear". The static typeInfo map holds the metadata that
 * GetTypeInfo returns and GetPropertyManager hands to each PropertyRuntimeObject it builds. The
 * constructor registers the instance with XOneJavascript.addFunctions, and toString renders the
 * three values as JSON.
 */
package xone.runtime.core;

import vbs.runtime.PropertyRuntimeObject;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import util.JsonUtils;
import utils.NumberUtils;
import utils.StringUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;

import typeinfo.FunctionInfoBuilder;

import exceptions.XoneException;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.SqlErrorInfo;

@ScriptAllowed
public class XoneError extends BaseFunction implements IRuntimeObject, SqlErrorInfo {

	/**
	 * Built once at class load. Its keys are lowercase, so each lookup must lowercase the incoming
	 * name first; these are the same four names that Invoke accepts.
	 */
	public static final Map<String, FunctionInfoBuilder> typeInfo = createTypeInfoData();

	public int number;
	public String description;
	public String failedSql;

	public XoneError() {
		XOneJavascript.addFunctions(this);
	}

	/**
	 * An assignment needs a non-null argument array holding exactly one value. An unrecognized
	 * name or mode leaves the result null, so every assignment and every read of an unknown name
	 * returns null.
	 */
	private Object accessProperty(String name, int mode, Object[] args) {
		Object result = null;
		// Mode 1 assigns the property, mode 2 reads it
		switch (mode) {
			case 1:
				Utils.checkArgsNotNull(name, args);
				Utils.checkArgCount(name, args, 1);

				switch (name) {
					case "number":
						setNumber(NumberUtils.toInt(args[0]));
						break;
					case "description":
						setDescription(StringUtils.safeToString(args[0]));
						break;
					case "failedsql":
						setFailedSql(StringUtils.safeToString(args[0].toString()));
						break;
				}
				break;
			case 2:
				switch (name) {
					case "number":
						// Widened to long, so scripts receive a boxed Long rather than an Integer.
						result = (long) getNumber();
						break;
					case "description":
						result = getDescription();
						break;
					case "failedsql":
						result = getFailedSql();
						break;
				}
				break;
			default:
				break;
		}
		return result;
	}

	private static Map<String, FunctionInfoBuilder> createTypeInfoData() {
		Map<String, FunctionInfoBuilder> typeInfo = new Hashtable<>();
		typeInfo.put("number", new FunctionInfoBuilder("Number", Modes.MODE_MULTI));
		typeInfo.put("description", new FunctionInfoBuilder("Description", Modes.MODE_MULTI));
		typeInfo.put("failedsql", new FunctionInfoBuilder("FailedSQL", Modes.MODE_MULTI));
		typeInfo.put("clear", new FunctionInfoBuilder("Clear", Modes.MODE_SINGLE));
		return typeInfo;
	}

	/**
	 * Resets to the empty state: code 0 and both text fields null.
	 */
	@Override
	public void Clear() {
		setNumber(0);
		setDescription(null);
		setFailedSql(null);
	}

	@Override
	public Object GetPropertyManager(String methodName, Object[] param) {
		// The scope argument is null, which matches getScope. The type info is null when the name
		// is not one of the map's keys.
		PropertyRuntimeObject pro = new PropertyRuntimeObject(methodName, this, null, GetTypeInfo(methodName));
		pro.setArgs(param);
		return pro;
	}

	@Override
	public NamedNode GetTypeInfo(String name) {
		// Locale.US keeps lowercasing independent of the device locale, so incoming names still
		// match the lowercase keys.
		return typeInfo.get(name.toLowerCase(Locale.US));
	}

	@Override
	public Object Invoke(String methodName, int mode, Object[] arguments) {
		methodName = methodName.toLowerCase(Locale.US);
		switch (methodName) {
			case "number":
			case "description":
			case "failedsql":
				return accessProperty(methodName, mode, arguments);
			case "clear":
				Clear();
				break;
			default:
				// Any other name fails with error code -90101, and the name is appended to the
				// message text.
				throw new XoneException(-90101, "Undefined method/function/property" + methodName);
		}
		return null;
	}

	@ScriptAllowed
	public void clear() {
		Clear();
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	@ScriptAllowed
	public String getDescription() {
		return description;
	}

	@Override
	@ScriptAllowed
	public String getFailedSql() {
		return failedSql;
	}

	@Override
	public String getName() {
		return "XoneError";
	}

	@Override
	@ScriptAllowed
	public int getNumber() {
		return number;
	}

	@Override
	public ExecutionContext getScope() {
		return null;
	}

	@ScriptAllowed
	public void setDescription(String description) {
		this.description = description;
	}

	@ScriptAllowed
	public void setFailedSql(String failedSql) {
		this.failedSql = failedSql;
	}

	@ScriptAllowed
	public void setNumber(int number) {
		this.number = number;
	}

	@ScriptAllowed
	@Override
	public String toString() {
		// With number 5 and description "Timeout", the JSON carries 5 under "errorCode" and
		// "Timeout" under "error", with the failed SQL under "failedSql".
		JSONObject result = new JSONObject();
		JsonUtils.putString(result, "error", description);
		JsonUtils.putInt(result, "errorCode", number);
		JsonUtils.putString(result, "failedSql", failedSql);

		return JsonUtils.serialize(result, false);
	}
}
